package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the Tapjoy SDK, whose ad and tracking service is not rebuilt: it records and logs
 * each call. Connecting succeeds when an SDK key is given.
 */
public class Tapjoy {
    public static final List<String> calls = new ArrayList<String>();
    private static boolean connected = false;

    static void record(String call, Object... args) {
        String line = call + " " + Arrays.toString(args);
        Log.d("Tapjoy", line);
        calls.add(line);
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Answers before returning, succeeding for any non-empty key; the real SDK reaches Tapjoy's
     * servers and answers later.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        record("connect", sdkKey, flags);
        connected = sdkKey != null && sdkKey.length() > 0;
        if (connected)
            listener.onConnectSuccess();
        else
            listener.onConnectFailure();
    }

    public static void setDebugEnabled(boolean enable) {
        record("setDebugEnabled", enable);
    }

    public static void onActivityStart(Activity activity) {
        record("onActivityStart");
    }

    public static void onActivityStop(Activity activity) {
        record("onActivityStop");
    }

    public static void trackEvent(String name) {
        record("trackEvent", name);
    }

    public static void trackEvent(String name, long value) {
        record("trackEvent", name, value);
    }

    public static void trackEvent(String category, String name, long value) {
        record("trackEvent", category, name, value);
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2) {
        record("trackEvent", category, name, parameter1, parameter2);
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2, long value) {
        record("trackEvent", category, name, parameter1, parameter2, value);
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2,
            String valueName, long value) {
        record("trackEvent", category, name, parameter1, parameter2, valueName, value);
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2,
            String value1Name, long value1, String value2Name, long value2) {
        record("trackEvent", category, name, parameter1, parameter2, value1Name, value1, value2Name, value2);
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2,
            String value1Name, long value1, String value2Name, long value2, String value3Name, long value3) {
        record("trackEvent", category, name, parameter1, parameter2, value1Name, value1, value2Name, value2, value3Name, value3);
    }

    public static void trackPurchase(String productDetail, String campaignId) {
        record("trackPurchase", productDetail, campaignId);
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        record("trackPurchase", productId, currencyCode, price, campaignId);
    }

    public static void setUserID(String userId) {
        record("setUserID", userId);
    }

    public static void setUserLevel(int level) {
        record("setUserLevel", level);
    }

    public static void setUserFriendCount(int count) {
        record("setUserFriendCount", count);
    }

    public static void setAppDataVersion(String version) {
        record("setAppDataVersion", version);
    }

    public static void setUserCohortVariable(int index, String value) {
        record("setUserCohortVariable", index, value);
    }
}
