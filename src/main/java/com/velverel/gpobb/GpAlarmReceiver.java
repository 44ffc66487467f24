/*
 * Receives an alarm broadcast and asks the expansion downloader library to start
 * GpDownloaderService if a download is still needed, passing the broadcast intent through.
 */
package com.velverel.gpobb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The downloader's alarm: restarts the expansion-file download.
 */
public class GpAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GpDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only printed, and this alarm then starts nothing.
            e.printStackTrace();
        }
    }
}
