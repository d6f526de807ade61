package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library (not served by any registry): what the
 * download service reports to its client.
 */
public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
