package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** Stand-in for the downloader library: the call a client makes on the download service. */
public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
