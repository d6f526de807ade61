/*
 * Forwards app lifecycle and game events to the Facebook app-events logger and, when the MOMLib
 * config enables it, to MobileAppTracker. init must run first. It stores the activity that
 * isUpdated, onResume and the context accessors depend on, reads the enable flags, and starts the
 * tracker. The advertising id is fetched on a background thread. Several lifecycle and event hooks
 * have empty bodies.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;

public class MOMEventLogger{
	private static MOMEventLogger _instance = null;
    private Activity _activity =null;
	
	public static MOMEventLogger getInstance(){
		if(_instance == null)
			_instance = new MOMEventLogger();
		return _instance;
	}

    /**
     * Null until first read, then caches the stored flag for the rest of the process.
     */
    private Boolean mIsUpdated = null;
    private boolean mMobileAppTracker =false;
    private boolean mTapjoy =false;
    protected boolean isUpdated() {
		// The first read takes tracker_updated and then writes true. So the first run on a device
		// reports false, and later launches report true. The cached value stays false for that
		// first run.
		if (mIsUpdated == null)	{
			SharedPreferences sp = _activity.getPreferences(Activity.MODE_PRIVATE);
            mIsUpdated = sp.getBoolean("tracker_updated", false);
			if (mIsUpdated == false ) {
                sp.edit().putBoolean("tracker_updated", true).commit();
            }
		}
		return mIsUpdated;
	}
	
	public Context getApplicationContext() {
		return _activity.getApplicationContext();
	}
	
	public ContentResolver getContentResolver() {
		return _activity.getContentResolver();
	}
	
	public void init(Activity activity){
        _activity = activity;
        mMobileAppTracker = "true".equalsIgnoreCase(MOMLib.get("adt.mat.enable","false"));
        mTapjoy = "true".equalsIgnoreCase(MOMLib.get("adt.tapjoy.enable","false"));

		// adt.gplay.support (default true) gates only this setup; the later calls test
		// mMobileAppTracker alone.
		if(mMobileAppTracker && MOMLib.getBoolean("adt.gplay.support",true)) {
			MobileAppTracker.init(_activity, MOMLib.get("adt.mat.advertiserid","YOUR_MAT_ADVERTISER_ID"), MOMLib.get("adt.mat.conversionkey","YOUR_MAT_CONVERSION_KEY"));
			MobileAppTracker.getInstance().setExistingUser( this.isUpdated() );
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs off the main thread because fetching the advertising id blocks. On
						// failure, including a null result, the Android id is sent instead.
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MOMEventLogger.this.getApplicationContext());
						MobileAppTracker.getInstance().setGoogleAdvertisingId(adInfo.getId(),adInfo.isLimitAdTrackingEnabled());
					} catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
						MobileAppTracker.getInstance().setAndroidId( Settings.Secure.getString(MOMEventLogger.this.getContentResolver(), Settings.Secure.ANDROID_ID));
					}
				}
			}).start();
		}
		if(mTapjoy){
		}
	}
	
	public void onStart() {

    }

	public void onStop() {
	}
    public void onDestroy() {
	}

	public void onResume()
	{
        // Runs on every resume whatever the flags, using the configured app id or the placeholder
        // default.
        AppEventsLogger.activateApp(_activity, MOMLib.get("app.facebook.appid","YOUR_FACEBOOK_APP_ID"));

		if(mMobileAppTracker){
			// Referral sources are read from the activity before the session is measured.
			MobileAppTracker.getInstance().setReferralSources(_activity);
			// Measure a session for app install/re-engagement
			MobileAppTracker.getInstance().measureSession();
		}
	}
	
	public boolean onBackPressed() {
		return true;
	}

    public void showInterstitial()
    {

    }

    public void setUserId(String userId) {
		if(mMobileAppTracker){
			// Only reaches the tracker when adt.mat.enable was true at init; otherwise the id is
			// dropped.
			MobileAppTracker.getInstance().setUserId(userId);
		}
	}

    public void sendPurchase(String priceValue, String currencyCode)
    {
        if(mMobileAppTracker){
        }
    }


	public void sendScreen(String screenName) {
	}
	
	public void sendEvent( String eventName, String revenValue) {
		if(mMobileAppTracker){
			// measureAction is called with the event name alone.
			MobileAppTracker.getInstance().measureAction(eventName);
		}
		
	}
}
