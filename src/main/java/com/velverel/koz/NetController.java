/*
 * Bridges native code to SmartFox servers through up to ten client slots, each a NetController
 * held in sInstances and addressed by an index. Native callers use the static methods, which look
 * up or lazily create the slot and forward to the instance. Outgoing payloads arrive as JSON text
 * in a key/type/value triple layout and getSFSObject turns them into ISFSObject. Incoming SmartFox
 * events reach dispatch, which wraps them in an ISFSObject, converts that to JSON and hands the
 * string to the native onSFSResponse through PluginUtils.runOnGLThread, tagged with the slot
 * index.
 */
package com.velverel.koz;

import com.velverel.plugin.PluginUtils;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.Collection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;

public class NetController implements IEventListener  {

    /**
     * Slot index of this instance; dispatch passes it back to native code so each response reaches
     * the caller that owns the slot.
     */
    private int m_idx;
    /**
     * Fixed ten slots; every static method indexes it directly, so an idx outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static NetController[] sInstances = {null, null, null, null, null, null, null, null, null, null};
    /**
     * Null until the first doConnect and again after doDisconnect; volatile so that a reference
     * cleared inside dispatch is seen by callers on other threads.
     */
    private volatile SmartFox m_sfsClient;

    /**
     * Implemented in native code; receives the slot index, the raw SmartFox event name and the
     * JSON payload.
     */
    private static native void onSFSResponse(int instanceIdx, String eventType, String resp);
    private NetController(int idx) {
        m_idx = idx;
        m_sfsClient = null;
    }

    /**
     * The only static entry point that creates a slot's controller, so doLogin and doSend do
     * nothing for a slot until this has run once.
     */
    public static void doConnect(int idx, String ip, int port, int httpPort, String zone) {
        if (sInstances[idx] ==null) {
            sInstances[idx] = new NetController(idx);
        }
        sInstances[idx].doConnect(ip, port, httpPort, zone);
    }

    /**
     * Does nothing for an empty slot; the controller stays in its slot and can connect again,
     * unlike with destroyInstance.
     */
    public static void doDisconnect(int idx) {
        if (sInstances[idx] !=null) {
            sInstances[idx].doDisconnect();
        }
    }

    /**
     * userDataJson uses the triple layout read by getSFSObject, and null gives an empty object;
     * the login goes out only if the slot's client is connected.
     */
    public static void doLogin(int idx, String userName, String pwd, String zone, String userDataJson) {

        if (sInstances[idx]!=null) {
            sInstances[idx].doLogin(userName, pwd, zone, getSFSObject(userDataJson));
        }
    }

    public static void doSend(int idx, String eventName, String jsonData) {

        if (sInstances[idx] ==null) {
            return;
        }
        sInstances[idx].doSend(eventName, getSFSObject(jsonData));
    }

    /**
     * Reports false for an empty slot rather than creating one.
     */
    public static boolean isConnected(int idx) {

        boolean connected = false;
        if (sInstances[idx] !=null) {
            connected = sInstances[idx].isConnected();
        }

        return connected;
    }

    /**
     * Disconnects and empties the slot, so the next doConnect builds a fresh controller and a
     * fresh SmartFox client.
     */
    public static void destroyInstance(int idx) {
        if (sInstances[idx] !=null) {
            sInstances[idx].doDisconnect();
            sInstances[idx] = null;
        }
    }

    public  void doConnect(String ip, int port, int httpPort, String zone) {

        // Built anew on every call, so each connect uses only this call's arguments.
        ConfigData cfg = new ConfigData();
        // A zero httpPort leaves the HTTP port and BlueBox settings at their ConfigData defaults;
        // any other value turns BlueBox on with that port.
        if(httpPort!=0)
        {
            cfg.setHttpPort(httpPort);
            cfg.setUseBBox(true);
        }
        cfg.setHost(ip);
        cfg.setZone(zone);
        cfg.setPort(port);
        // A client kept from an earlier connect already has its listeners, so it is only
        // reconnected with the new settings.
        if (m_sfsClient!=null) {
            m_sfsClient.connect(cfg);
        } else {
            // A new client gets all five listeners before connect is called, so the connection
            // event cannot arrive with no listener attached.
            m_sfsClient = new SmartFox();
            m_sfsClient.addEventListener("connection",this);
            m_sfsClient.addEventListener("connectionLost",this);
            m_sfsClient.addEventListener("login",this);
            m_sfsClient.addEventListener("loginError",this);
            m_sfsClient.addEventListener("extensionResponse",this);

            m_sfsClient.connect(cfg);
        }
    }

    /**
     * Clearing the reference after disconnecting makes the next doConnect create a new client and
     * register its listeners again.
     */
    public void doDisconnect() {
        if (m_sfsClient!=null) {
            m_sfsClient.disconnect();
            m_sfsClient = null;
        }
    }
    public boolean isConnected() {
        return connectedClient() != null;
    }
    /**
     * The client is read once, as the network thread may disconnect and clear it meanwhile.
     */
    private SmartFox connectedClient() {
        SmartFox sfsClient = m_sfsClient;
        return sfsClient != null && sfsClient.isConnected() ? sfsClient : null;
    }
    /**
     * Drops the request without any callback when the client is absent or not connected.
     */
    public void doLogin(String userName, String pwd, String zone, ISFSObject sfsObject) {
        SmartFox sfsClient = connectedClient();
        if(sfsClient != null) {
            LoginRequest loginReq = new LoginRequest(userName, pwd, zone, sfsObject);
            sfsClient.send(loginReq);
        }
    }
    /**
     * Like doLogin, sends nothing unless the client is connected; eventName becomes the extension
     * command name.
     */
    public void doSend(String eventName, ISFSObject sfsObject) {
        SmartFox sfsClient = connectedClient();
        if (sfsClient != null) {

            ExtensionRequest extReq = new ExtensionRequest(eventName,sfsObject);
            sfsClient.send(extReq);
        }
    }
    /**
     * Maps each JSON element to the SFSArray adder for its Java type; JSON decimals arrive as
     * Double, and elements of any other type, such as JSONObject.NULL, are skipped.
     */
    private static ISFSArray json2array(JSONArray array) throws JSONException {
        ISFSArray ret = new SFSArray();
        for (int i = 0; i < array.length(); ++i) {
            Object value = array.get(i);

            if (value instanceof Integer) {
                ret.addInt((Integer)value);
            } else if (value instanceof Byte) {
                ret.addByte((Byte) value);
            } else if (value instanceof Long) {
                ret.addLong((Long) value);
            } else if (value instanceof Boolean) {
                ret.addBool((Boolean) value);
            } else if (value instanceof Double) {
                ret.addDouble((Double) value);
            } else if (value instanceof String) {
                ret.addUtfString((String) value);
            } else if (value instanceof JSONObject) {
                ret.addSFSObject(json2object((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray jvalue = (JSONArray)value;

                // A nested array whose first element is an Integer becomes an int array, and all
                // its elements are read with optInt, so [1, 2.7, "x"] gives [1, 2, 0]; empty
                // arrays and arrays led by another type recurse into json2array.
                if (jvalue.length()>0 && jvalue.get(0) instanceof Integer) 
                {
                    List<Integer> intArr = new ArrayList<Integer>();
                    for (int j = 0; j < jvalue.length(); ++j) 
                    {
                        intArr.add(jvalue.optInt(j));
                    }
                    ret.addIntArray(intArr);
                }
                else
                {
                    ret.addSFSArray(json2array(jvalue));
                }
            }
        }
        return ret;
    }

    /**
     * Uses the same type mapping as json2array but by key, in the order JSONObject.keys() yields;
     * every nested JSONArray becomes an SFSArray here, without the int-array test.
     */
    private static ISFSObject json2object(JSONObject json) throws JSONException {

        ISFSObject ret = new SFSObject();
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();

            Object value = json.get(key);
            if (value instanceof Integer) 
            {
                ret.putInt(key, (Integer) value);
            } 
            else if (value instanceof Byte) 
            {
                ret.putByte(key, (Byte) value);
            } 
            else if (value instanceof Long) 
            {
                ret.putLong(key, (Long) value);
            } 
            else if (value instanceof Boolean) 
            {
                ret.putBool(key, (Boolean) value);
            } 
            else if (value instanceof Double) 
            {
                ret.putDouble(key, (Double) value);
            } 
            else if (value instanceof String) 
            {
                ret.putUtfString(key, (String) value);
            } 
            else if (value instanceof JSONObject) 
            {
                ret.putSFSObject(key, json2object((JSONObject) value));
            }
             else if (value instanceof JSONArray) 
            {
                ret.putSFSArray(key, json2array((JSONArray) value));
            }
        }

        return ret;
    }
    // JSON format: [<key>, <type>, <val>, <key>, <type>, <val>, ...]
    private static ISFSObject json2object2(JSONArray json) throws JSONException {

        ISFSObject ret = new SFSObject();
        int length = json.length();

        // Steps three entries at a time; for example ["lv",1,5,"name",3,"ab"] yields
        // putInt("lv",5) and then putUtfString("name","ab"), while an incomplete last triple makes
        // getInt or getString throw JSONException.
        for (int i = 0; i < length; i += 3) 
        {
            String key = json.getString(i);
            int type = json.getInt(i + 1);

            // Type codes are 1 int, 2 long, 3 string, 4 bool, 5 nested object and 6 array; a
            // triple with any other code is skipped.
            if (type == 1) 
            {
                ret.putInt(key, json.getInt(i + 2));
            } 
            else if (type == 2) 
            {
                ret.putLong(key, json.getLong(i + 2));
            } 
            else if (type == 3) 
            {
                ret.putUtfString(key, json.getString(i + 2));
            } 
            else if (type == 4) 
            {
                ret.putBool(key, json.getBoolean(i + 2));
            } 
            else if (type == 5) 
            {
                Object value =  json.get(i + 2);
                // A nested object may be a plain JSONObject, converted by json2object, or another
                // triple array, handled by recursion.
                if(value instanceof JSONObject)
                {
                    ret.putSFSObject(key, json2object((JSONObject) value));
                }
                else
                {
                    ret.putSFSObject(key, json2object2((JSONArray) value));
                }
            }
            else if(type == 6)
            {
                JSONArray value =  json.getJSONArray(i + 2) ;
                // Same int-array test as in json2array: non-empty, with an Integer as the first
                // element.
                if (value.length()>0 && value.get(0) instanceof Integer) 
                {
                    List<Integer> intArr = new ArrayList<Integer>();
                    for (int j = 0; j < value.length(); ++j) 
                    {
                        intArr.add(value.optInt(j));
                    }
                    ret.putIntArray(key, intArr);
                }
                else
                {
                    ret.putSFSArray(key, json2array(value));
                }
            }
        }

        return ret;
    }

    /**
     * Null input yields an empty object, and a JSONException anywhere, including from a short
     * triple, prints the stack trace and also yields an empty object, so a JSONException never
     * reaches the caller.
     */
    public static ISFSObject getSFSObject(String param) {

        ISFSObject sfsObj = null;
        if(param == null) 
        {
            sfsObj = SFSObject.newInstance();        
        }
        else
        {
            JSONArray arr = null;
            try 
            {
                arr = new JSONArray(param);
                sfsObj = json2object2(arr);

            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
                sfsObj = SFSObject.newInstance();    
            }
        }
        return sfsObj;
    }

    /**
     * Reads each SFSDataWrapper's type id and unwraps its value into the matching JSON value,
     * recursing for nested objects and arrays.
     */
    private static JSONObject object2json(ISFSObject object) throws JSONException 
    {
        JSONObject ret = new JSONObject();
        for (String key : object.getKeys()) 
        {
            SFSDataWrapper value = object.get(key);
            // Scalar, string, int array, object and array types are converted; other types are
            // dropped silently.
            if (value.getTypeId().equals(SFSDataType.BOOL)) 
            {
                ret.put(key, ((Boolean) value.getObject()).booleanValue());
            } 
            else if (value.getTypeId().equals(SFSDataType.INT)) 
            {
                ret.put(key, ((Integer) value.getObject()).intValue());
            } 
            else if (value.getTypeId().equals(SFSDataType.BYTE)) 
            {
                ret.put(key, ((Byte) value.getObject()).byteValue());
            } 
            else if (value.getTypeId().equals(SFSDataType.LONG)) 
            {
                ret.put(key, ((Long) value.getObject()).longValue());
            } 
            else if (value.getTypeId().equals(SFSDataType.DOUBLE)) 
            {
                ret.put(key, ((Double) value.getObject()).doubleValue());
            } 
            else if (value.getTypeId().equals(SFSDataType.FLOAT)) 
            {
                ret.put(key, ((Float) value.getObject()).floatValue());
            } 
            else if (value.getTypeId().equals(SFSDataType.UTF_STRING)) 
            {
                ret.put(key, (String) value.getObject());
            } 
            else if (value.getTypeId().equals(SFSDataType.SFS_OBJECT)) 
            {
                ret.put(key, object2json((ISFSObject) value.getObject()));
            } 
            else if (value.getTypeId().equals(SFSDataType.SFS_ARRAY)) 
            {
                ret.put(key, array2json((ISFSArray) value.getObject()));
            }
            else if (value.getTypeId().equals(SFSDataType.INT_ARRAY)) 
            {
                // The int collection is copied into a JSONArray, so it comes out as a plain JSON
                // array of numbers.
                ret.put(key, new JSONArray((Collection<?>) value.getObject()));
            }
        }
        return ret;
    }
    /**
     * Mirrors object2json element by element; elements of any type not listed are left out, so the
     * JSON array can be shorter than the source array.
     */
    private static JSONArray array2json(ISFSArray array) throws JSONException 
    {
        JSONArray ret = new JSONArray();
        for (int i = 0 ; i < array.size() ; i++) 
        {
            SFSDataWrapper value = array.get(i);
            if (value.getTypeId().equals(SFSDataType.BOOL)) 
            {
                ret.put(((Boolean) value.getObject()).booleanValue());
            }
             else if (value.getTypeId().equals(SFSDataType.INT)) 
            {
                ret.put(((Integer) value.getObject()).intValue());
            } 
            else if (value.getTypeId().equals(SFSDataType.BYTE)) 
            {
                ret.put(((Byte) value.getObject()).byteValue());
            } 
            else if (value.getTypeId().equals(SFSDataType.LONG)) 
            {
                ret.put(((Long) value.getObject()).longValue());
            } 
            else if (value.getTypeId().equals(SFSDataType.DOUBLE)) 
            {
                ret.put(((Double) value.getObject()).doubleValue());
            }
            else if (value.getTypeId().equals(SFSDataType.FLOAT)) 
            {
                ret.put(((Float) value.getObject()).floatValue());
            } 
            else if (value.getTypeId().equals(SFSDataType.UTF_STRING)) 
            {
                ret.put((String) value.getObject());
            } 
            else if (value.getTypeId().equals(SFSDataType.SFS_OBJECT)) 
            {
                ret.put(object2json((ISFSObject) value.getObject()));
            }
             else if (value.getTypeId().equals(SFSDataType.SFS_ARRAY)) 
            {
                ret.put(array2json((ISFSArray) value.getObject()));
            }
            else if (value.getTypeId().equals(SFSDataType.INT_ARRAY)) 
            {
                ret.put(new JSONArray((Collection<?>) value.getObject()));
            }
        }
        return ret;
    }
    /**
     * Returns an empty string when conversion throws JSONException, so the native side may receive
     * "" instead of a JSON object.
     */
    static public String getJsonFromSFS(ISFSObject sfsObject){

        String json = "";
        try {
            JSONObject obj = object2json(sfsObject);
            json = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * The JSON is built here, before posting, so the Runnable carries only a finished String and
     * not the result object.
     */
    private static void onSFSResponseAsync(final int idx, final String eventType, ISFSObject sfsObject){

        final String retData = getJsonFromSFS(sfsObject);
        // onSFSResponse is called from the Runnable given to runOnGLThread, not directly on the
        // thread that delivered the event.
        PluginUtils.getInstance().runOnGLThread(new Runnable() {
            public void run() {
                onSFSResponse(idx, eventType, retData);
            }
        });
    }

    /**
     * Each event ends in one onSFSResponseAsync call, except a loginError without an errorMessage,
     * which reports nothing. The eventType passed on is the raw SmartFox event name, while the
     * "type" field carries this method's own names such as connection_lost and extension.
     */
    public void dispatch(BaseEvent event) throws SFSException
    {
        ISFSObject result = SFSObject.newInstance();
        if(event.getType().equals("connection"))
        {
            result.putUtfString("type","connection");
            boolean ok = false;
            // A missing success argument is reported as a failed connection.
            if(event.getArguments().containsKey("success"))ok=(Boolean)event.getArguments().get("success");
            result.putBool("success",ok);
        }
        else if(event.getType().equals("connectionLost"))
        {
            result.putUtfString("type","connection_lost");
            String reason = (String)event.getArguments().get("reason");
            // The client is dropped here only when it still reports connected and the reason is
            // "manual"; for every other reason m_sfsClient is kept.
            if(isConnected()==true)
            {
                if((reason!=null)&&(reason.equals("manual")==true))
                {
                    doDisconnect();
                    //kik가 아닌 정상적인 경우
                }
            }
            result.putUtfString("reason",reason);
        }
        else if(event.getType().equals("login"))
        {
            // A login event without a data argument is reported as login_error with errorMessage
            // "loginFail", sent under the event type login_error, and the method returns before
            // the shared call at the end.
            if(event.getArguments().containsKey("data")==true)
            {
                result.putUtfString("type","login");
                result.putUtfString("cmd","login");
                ISFSObject params = (ISFSObject)event.getArguments().get("data");
                // A null data value becomes an empty object, so a successful login payload always
                // contains params.
                if(params==null)
                {
                    params = SFSObject.newInstance();
                }
                result.putSFSObject("params",params);
            }
            else
            {
                result.putUtfString("type","login_error");
                result.putUtfString("cmd","login");
                ISFSObject errorData = SFSObject.newInstance();
                errorData.putUtfString("errorMessage","loginFail");
                result.putSFSObject("params",errorData);
                onSFSResponseAsync(m_idx, "login_error", result);
                return;
            }
        }
        else if(event.getType().equals("loginError"))
        {
            result.putUtfString("type","login_error");
            result.putUtfString("cmd","login");
            String errMsg = (String)event.getArguments().get("errorMessage");
            // Without an errorMessage nothing is sent to native code at all.
            if(errMsg==null)return;
            else
            {
                // Error messages "4", "5" and "6" keep the connection open; any other message
                // disconnects before the error is reported.
                if((errMsg.equals("5")==false)&&(errMsg.equals("6")==false)&&(errMsg.equals("4")==false))
                {
                    doDisconnect();
                }
            }
            ISFSObject errorData = SFSObject.newInstance();
            errorData.putUtfString("errorMessage",errMsg);
            result.putSFSObject("params",errorData);
        }
        else if(event.getType().equals("extensionResponse"))
        {
            result.putUtfString("type","extension");
            result.putUtfString("cmd",(String)event.getArguments().get("cmd"));
            // The server's params object is passed through unchanged, nested under "params" next
            // to the command name.
            ISFSObject params = (ISFSObject)event.getArguments().get("params");
            result.putSFSObject("params",params);
        }
        else
        {
            // Any other event has each argument stored as its toString text; "type" is written
            // last, so it replaces an argument of the same name.
            Map<String, Object> args = event.getArguments();
            for (String key : args.keySet())
            {
                result.putUtfString(key, args.get(key).toString());
            }
            result.putUtfString("type",event.getType());
        }
        onSFSResponseAsync(m_idx, event.getType(), result);
    }
}
