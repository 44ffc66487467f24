/*
 * Stand-in for Google's APK-expansion downloader library (IDownloaderService), which no package registry
 * serves.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /**
     * Only client updates here; the library's service also takes pause, resume and abort requests.
     */
    void onClientUpdated(Messenger clientMessenger);
}
