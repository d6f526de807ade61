package com.google.android.vending.expansion.downloader.impl;

/** Stand-in for the downloader library: one expansion file and its full size. */
public class DownloadInfo {
    public String mFileName;
    public long mTotalBytes;

    public DownloadInfo(String fileName, long totalBytes) {
        mFileName = fileName;
        mTotalBytes = totalBytes;
    }
}
