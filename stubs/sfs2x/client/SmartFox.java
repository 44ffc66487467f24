/*
 * Stand-in for the SmartFoxServer 2X client, SmartFox. The game server is not part of this
 * source and no network is used: a plain stand-in for it answers each call at once to the
 * registered listeners, from what the call carries.
 *   connect     -> "connection" with success true
 *   login       -> "login" with data = the request's params
 *   extension   -> "extensionResponse" with the request's cmd and params
 *   disconnect  -> "connectionLost" with reason "manual"
 */
package sfs2x.client;

import android.util.Log;

import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;

public class SmartFox {
    private static final String TAG = "SmartFox";

    private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
    private boolean connected = false;

    public void addEventListener(String eventType, IEventListener listener) {
        List<IEventListener> list = listeners.get(eventType);
        if (list == null) {
            list = new ArrayList<IEventListener>();
            listeners.put(eventType, list);
        }
        list.add(listener);
    }

    /**
     * The config is ignored, and listeners run before connect returns. The real client reaches the
     * server first and reports later.
     */
    public void connect(ConfigData config) {
        connected = true;
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        args.put("success", true);
        dispatchEvent("connection", args);
    }

    public void disconnect() {
        connected = false;
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        args.put("reason", "manual");
        dispatchEvent("connectionLost", args);
    }

    public boolean isConnected() {
        return connected;
    }

    public void send(LoginRequest request) {
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        args.put("data", request.getParams() == null ? SFSObject.newInstance() : request.getParams());
        dispatchEvent("login", args);
    }

    public void send(ExtensionRequest request) {
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        args.put("cmd", request.getCmd());
        args.put("params", request.getParams());
        dispatchEvent("extensionResponse", args);
    }

    private void dispatchEvent(String type, Map<String, Object> args) {
        List<IEventListener> list = listeners.get(type);
        if (list == null) {
            return;
        }
        BaseEvent event = new BaseEvent(type, args);
        for (IEventListener listener : new ArrayList<IEventListener>(list)) {
            try {
                listener.dispatch(event);
            } catch (SFSException e) {
                Log.e(TAG, "listener failed on " + type, e);
            }
        }
    }
}
