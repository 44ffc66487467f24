/*
 * Configures the expansion-file downloader service by returning its licensing public key, its salt
 * and the class name of GpAlarmReceiver, the three values the inherited DownloaderService asks for
 * through these overrides.
 */
package com.velverel.gpobb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GpDownloaderService extends DownloaderService {

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return GpAlarmReceiver.class.getName();
    }
}
