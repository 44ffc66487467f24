package com.dallelix.victory;

import android.app.Activity;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.helper.MoYuLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Firebase calls onTokenRefresh whenever the instance ID token is created or rotated, so each new
 * token is forwarded here.
 */
public class FCMInstanceService extends FirebaseInstanceIdService {
    private static final String TAG = "FCMInstanceService";
    private Activity mContext;
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        MoYuLog.i("FCMInstanceService"+"Refreshed token: " + refreshedToken);


        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Stores the new FCM token in the game's device info.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The token is recorded through a static call on VelverelActivity; mContext is not used
        // for it.
        mContext = PluginUtils.getInstance().getMainActivity();
        VelverelActivity.setDeviceInfo("fireBaseToken",token);
    }
}
