/*
 * Stand-in for the Facebook SDK's GraphRequest. Facebook's login, Graph and sharing are a sign-in
 * service with no server here: the Graph answers later on the main thread from the token it is
 * given: "me" is {"id": <the token's user id>}, the friends list is empty, and no token, or one
 * that a logout ended, is an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;
    private final Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback meCallback,
            GraphJSONArrayCallback friendsCallback) {
        this.accessToken = accessToken;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer();
            }
        });
    }

    private void answer() {
        JSONObject me = null;
        FacebookException error = null;
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            error = new FacebookException("An active access token must be used");
        } else if (meCallback != null) {
            try {
                // Parameters such as fields are ignored; the Graph API returns the fields they ask
                // for.
                me = new JSONObject().put("id", accessToken.getUserId());
            } catch (JSONException e) {
                error = new FacebookException(e.toString());
            }
        }
        GraphResponse response = new GraphResponse(error);
        if (meCallback != null) {
            meCallback.onCompleted(me, response);
        } else {
            // Always empty; Graph lists friends who use the app.
            friendsCallback.onCompleted(error == null ? new JSONArray() : null, response);
        }
    }
}
