package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the MobileAppTracker SDK, whose tracking service is not rebuilt: it records and
 * logs each call it is given.
 */
public class MobileAppTracker {
    private static MobileAppTracker instance = null;
    public final List<String> calls = new ArrayList<String>();

    private void record(String call, Object... args) {
        String line = call + " " + Arrays.toString(args);
        Log.d("MobileAppTracker", line);
        calls.add(line);
    }

    public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker();
        instance.record("init", advertiserId, conversionKey);
        return instance;
    }

    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void setExistingUser(boolean existing) {
        record("setExistingUser", existing);
    }

    public void setGoogleAdvertisingId(String adId, boolean limitAdTracking) {
        record("setGoogleAdvertisingId", adId, limitAdTracking);
    }

    public void setAndroidId(String androidId) {
        record("setAndroidId", androidId);
    }

    public void setReferralSources(Activity activity) {
        record("setReferralSources", activity.getClass().getSimpleName());
    }

    public void measureSession() {
        record("measureSession");
    }

    public void measureAction(String eventName) {
        record("measureAction", eventName);
    }

    public void setUserId(String userId) {
        record("setUserId", userId);
    }
}
