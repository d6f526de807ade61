/*
 * Passes install-referrer broadcasts on to the Tapjoy receiver and catches any Exception it
 * throws, so an error is logged instead of escaping. The finally block logs the broadcast's result
 * code and data after every call, whether it succeeded or not.
 */
package com.zalmelix.ext;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tapjoy.InstallReferrerReceiver;

public class FiveRocksInstallReferrerReceiver extends InstallReferrerReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			super.onReceive(context, intent);
			Log.d("TITAN_INSTALL_REFER", "fiveRockReceiver Complete");
		} catch( Exception e ) {
			Log.d("TITAN_INSTALL_REFER", "fiveRockReceiver Error " + e.toString());
		} finally {
			Log.d("TITAN_INSTALL_REFER", "FiveRocks Result Code : " + String.valueOf(getResultCode()));
			Log.d("TITAN_INSTALL_REFER", "FiveRocks Result Data : " + getResultData());
		}
	}
}
