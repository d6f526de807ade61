/*
 * Brings the expansion file download back to life when the downloader's alarm broadcast arrives.
 */
package com.zalmelix.mom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Restarts the expansion file download service when the downloader's alarm fires.
 */
public class ExpansionFileAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The library starts ExpansionFileDownloaderService only when it finds a download
			// still needed; a NameNotFoundException is logged and the alarm is dropped.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpansionFileDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("OBB_DOWNLOADER", "alarm restart failed", e);
		}
	}
}
