package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Chartboost SDK, whose ad service is not rebuilt: it records the app it was
 * started with and each interstitial it is asked to show.
 */
public class Chartboost {
    public static String appId = null;
    public static final List<String> shown = new ArrayList<String>();

    public static void startWithAppId(Activity activity, String id, String signature) {
        appId = id;
        Log.d("Chartboost", "started " + id);
    }

    /**
     * Shows nothing; only records the location.
     */
    public static void showInterstitial(String location) {
        Log.d("Chartboost", "interstitial at " + location);
        shown.add(location);
    }
}
