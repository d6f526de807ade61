package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Stand-in for Tapjoy's install referrer receiver: it keeps the referrer it receives. */
public class InstallReferrerReceiver extends BroadcastReceiver {
    public static String referrer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        referrer = intent.getStringExtra("referrer");
        Tapjoy.record("installReferrer", referrer);
    }
}
