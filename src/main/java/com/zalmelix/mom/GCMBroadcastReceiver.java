package com.zalmelix.mom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push and hands it, under a wake lock, to GCMIntentService, which releases the lock
 * when it is done.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Pins the push to GCMIntentService, so the wake lock travels with it.
		intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()));
		startWakefulService(context, intent);
		// Marks the broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
