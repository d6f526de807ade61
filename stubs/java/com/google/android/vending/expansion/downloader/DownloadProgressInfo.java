package com.google.android.vending.expansion.downloader;

/** Stand-in for the downloader library: bytes done of the bytes to download. */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
