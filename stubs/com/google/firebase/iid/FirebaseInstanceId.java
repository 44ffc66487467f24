/*
 * Stand-in for Firebase's FirebaseInstanceId, which is served only from Google's own repository.
 * The token is this install's: a random id made once and kept in the app's SharedPreferences.
 * The instance learns the app when FirebaseInstanceIdService starts; until then there is no
 * token, as with Firebase before its first registration.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS_NAME = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private Context mContext;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    void attach(Context context) {
        mContext = context.getApplicationContext();
    }

    public String getToken() {
        if (mContext == null) {
            return null;
        }
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = sp.getString(KEY_TOKEN, null);
        if (token == null) {
            // A local random id; Firebase's token is issued by its servers.
            token = UUID.randomUUID().toString();
            sp.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
