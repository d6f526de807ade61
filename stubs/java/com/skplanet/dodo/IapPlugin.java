package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for SK planet's T store payment plugin, a store that is not rebuilt. It answers unpaid:
 * it lists only the products a test's own call adds, and an accepted payment request ends
 * cancelled unless a test set paymentSucceeds; a test can also make it refuse requests.
 */
public class IapPlugin {
    /** product id to the product's name and price */
    public static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    public static boolean paymentSucceeds = false;
    public static boolean refuseRequests = false;
    private static int payments = 0;

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String reqid, String errcode, String errmsg);
    }

    public static void addProduct(String id, String name, int price) {
        try {
            catalogue.put(id, new JSONObject().put("id", id).put("name", name).put("price", price));
        } catch (JSONException e) {
        }
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public void exit() {
    }

    /** Answers the product list request with the catalogue. */
    public Bundle sendCommandRequest(String request, RequestCallback callback) {
        try {
            JSONObject products = new JSONObject().put("product", new JSONArray(catalogue.values()));
            callback.onResponse(new IapResponse(new JSONObject().put("result", products).toString()));
        } catch (JSONException e) {
            callback.onError("command", "-1", e.getMessage());
        }
        return result(0);
    }

    public Bundle sendPaymentRequest(String query, RequestCallback callback) {
        Log.d("IapPlugin", "payment request " + query);
        if (refuseRequests)
            return result(-1);
        if (!paymentSucceeds) {
            callback.onError("payment", "9100", "cancelled by the user");
            return result(0);
        }
        payments++;
        try {
            JSONObject paid = new JSONObject().put("txid", "tstore." + payments).put("receipt", "receipt." + payments);
            callback.onResponse(new IapResponse(new JSONObject().put("result", paid).toString()));
        } catch (JSONException e) {
        }
        return result(0);
    }

    private static Bundle result(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("req.rescode", code);
        return bundle;
    }
}
