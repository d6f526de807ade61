package jp.appAdForce.android;

import android.content.Context;

/** Stand-in for the F.O.X SDK's analytics calls: they are recorded in AdManager.calls. */
public class AnalyticsManager {
    public static void sendStartSession(Context context) {
        AdManager.record("sendStartSession");
    }

    public static void sendEvent(Context context, String eventName, String action, String label, int value) {
        AdManager.record("sendEvent", eventName, action, label, value);
    }

    public static void sendEvent(Context context, String eventName, String action, String label, String orderId,
            String sku, String itemName, double price, int quantity, String currency) {
        AdManager.record("sendEvent", eventName, action, label, orderId, sku, itemName, price, quantity, currency);
    }
}
