/*
 * Handles an install-referrer broadcast. When the bundled packenv.cfg asset enables the feature,
 * it parses the referrer as a URL query. If the query has a token, the token goes into private
 * shared preferences, marked as an install start that has not finished.
 */
package com.zalmelix.mom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class CPQBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Properties prop=new Properties();
			InputStream in = context.getAssets().open("packenv.cfg");
			prop.load(in);
			in.close();
			// The flag defaults to "false", so a missing key makes the receiver do nothing after
			// reading the asset.
			if("true".equalsIgnoreCase(prop.getProperty("adt.nexon.cpq.enable", "false"))){

				Bundle extras = intent.getExtras();
				String referrer = extras.getString("referrer");
				Log.d("TITAN_INSTALL_REFER", "CPQ Referrer referrer :" + referrer);    

				UrlQuerySanitizer urlquerysanitizer = new UrlQuerySanitizer();
				// Without this, the sanitizer would drop the token parameter, because no
				// parameters are registered.
				urlquerysanitizer.setAllowUnregisteredParamaters(true);

				// parse query
				urlquerysanitizer.parseQuery(referrer);

				String strToken = urlquerysanitizer.getValue("token");

				// A referrer with no token parameter writes nothing, so earlier stored values
				// stay.
				if (strToken != null) {
					Log.d("TITAN_INSTALL_REFER", "CPQ Referrer Token : " +strToken);
					SharedPreferences mPref = context.getSharedPreferences("nxplayrock",Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = mPref.edit();
					ed.putString ("cpq_token",strToken);
					ed.putString ("cpq_end","false");
					ed.putString ("cpq_type","INSTALL_START");
					ed.commit();
					ed.apply();
				}
			}
			return;

		} catch(Exception e){
			// Any failure, including a missing asset or a null extras bundle, is only logged.
			Log.e("TITAN_INSTALL_REFER", e.toString());		
		}
	}
}
