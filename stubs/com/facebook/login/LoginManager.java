/*
 * Stand-in for the Facebook SDK's LoginManager. Facebook's login, Graph and sharing are a sign-in
 * service with no server here: the login screen is an activity started for result. RESULT_OK
 * makes the current token with the asked permissions and the user id that the result carries;
 * RESULT_CANCELED cancels.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final int LOGIN_REQUEST_CODE = 5001;

    private static final LoginManager sInstance = new LoginManager();

    private Collection<String> mAskedPermissions = Collections.emptySet();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && data != null) {
                    // Every asked permission counts as granted; the SDK's token holds only those
                    // the user granted.
                    AccessToken token = new AccessToken(data.getStringExtra(EXTRA_USER_ID), mAskedPermissions);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onError(new FacebookException("Login failed"));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        mAskedPermissions = new ArrayList<String>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // The SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
