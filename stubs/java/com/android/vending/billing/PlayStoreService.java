package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, a host that is not rebuilt. It answers unpaid:
 * it lists only the products and owns only the purchases that a test's own call adds, and its
 * purchase screen answers "cancelled" unless a test set accept.
 */
public class PlayStoreService extends Service {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    /** productId to the product's details JSON */
    public static final Map<String, String> products = new LinkedHashMap<String, String>();
    /** purchase token to the purchase JSON */
    public static final Map<String, String> owned = new LinkedHashMap<String, String>();
    public static boolean accept = false;
    private static int orders = 0;

    /** Records an owned purchase of sku and returns its JSON. */
    public static String addPurchase(String sku, String developerPayload) {
        orders++;
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "order." + orders);
            purchase.put("productId", sku);
            purchase.put("purchaseToken", "token." + orders);
            purchase.put("developerPayload", developerPayload);
        } catch (JSONException e) {
        }
        owned.put("token." + orders, purchase.toString());
        return purchase.toString();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Always 0, where the Play Store answers billing unavailable for API versions or item
            // types it does not support.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (products.containsKey(sku))
                    details.add(products.get(sku));
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Log.d("PlayStore", "purchase screen for " + sku + (accept ? ": paid" : ": cancelled"));
            Intent screen = new Intent(PURCHASE_SCREEN);
            screen.putExtra("RESPONSE_CODE", accept ? 0 : 1);
            if (accept) {
                // The purchase is owned as soon as the buy intent is made, with an empty
                // signature, where the Play Store records it only after the user pays and signs
                // the data.
                screen.putExtra("INAPP_PURCHASE_DATA", addPurchase(sku, developerPayload));
                screen.putExtra("INAPP_DATA_SIGNATURE", "");
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayStoreService.this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Type and continuationToken are ignored: every owned purchase comes in one page.
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String json : owned.values()) {
                data.add(json);
                signatures.add("");
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // 8: the item is not owned
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
