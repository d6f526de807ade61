/*
 * Contract for an in-app store backend: setup with an Activity, asynchronous product and purchase
 * queries via callbacks, buying, consuming, and forwarding activity results.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MarketIntf {

	public interface OnProducts {
		public void onComplete(JSONArray products);
	}
	
	public interface OnPurchases {
        public void onComplete(JSONArray purchases);
	}	

	public void startSetup(Activity activity);
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent);
	/**
	 * Product details come back through OnProducts.onComplete instead of a return value.
	 */
	public void requestProducts(JSONArray productIds, OnProducts callback);
	public void flushProducts();
	public int buyProduct(String id, JSONObject object);
	public void queryPurchases(OnPurchases callback);
	public void consumePurchase(String identifier);
}
