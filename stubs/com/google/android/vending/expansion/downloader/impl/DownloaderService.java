/*
 * Stand-in for Google's APK-expansion downloader library (DownloaderService), which no package
 * registry serves. The download address comes from Google Play's licence server; its stand-in
 * here always refuses, so a started service reports STATE_FAILED_UNLICENSED to its client and
 * never downloads.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClientMessenger;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only the client-update request is handled; the library's service also takes pause,
            // continue and abort requests.
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClientMessenger = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                sendState();
            }
        }
    });

    /**
     * This stub never calls these three, unlike the library, which uses the key and salt for its
     * licence check.
     */
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence server's stand-in refuses every request.
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        sendState();
        return START_NOT_STICKY;
    }

    private void sendState() {
        if (mClientMessenger == null) {
            return;
        }
        Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        Bundle params = new Bundle();
        params.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, mState);
        msg.setData(params);
        try {
            mClientMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "state not sent", e);
        }
    }
}
