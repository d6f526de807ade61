/*
 * Parses one purchase's JSON into its order id, product id, token and developer payload, and keeps
 * the raw JSON and the signature alongside, read-only after construction.
 */
package com.zalmelix.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned purchase, parsed from the store's purchase JSON and kept with its signature.
 */
public class SKPurchase {
	private String _orderId;
	private String _sku;
	private String _token;
	private String _developerPayload;
	private String _signature;
	private String _originalJson;

	/**
	 * Only text that isn't a JSON object throws; a missing field becomes an empty string through
	 * optString.
	 */
	public SKPurchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject src = new JSONObject(jsonPurchaseInfo);
		_orderId = src.optString("orderId");
		_sku = src.optString("productId");
		// Reads "token" and falls back to "purchaseToken" when that key is absent.
		_token = src.optString("token", src.optString("purchaseToken"));
		_developerPayload = src.optString("developerPayload");
		_signature = signature;
		_originalJson = jsonPurchaseInfo;
	}

	public String getSku() {
		return _sku;
	}

	public String getOrderId() {
		return _orderId;
	}

	public String getToken() {
		return _token;
	}

	public String getDeveloperPayload() {
		return _developerPayload;
	}

	public String getSignature() {
		return _signature;
	}

	public String getOriginalJson() {
		return _originalJson;
	}
}
