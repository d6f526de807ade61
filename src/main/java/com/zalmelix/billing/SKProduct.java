/*
 * Holds one store product's details. The JSON constructor reads them from a product JSON string,
 * and toString writes them back out as JSON. clone makes a field-by-field copy.
 */
package com.zalmelix.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SKProduct {
	private String _title;
	private String _productId;
	private String _price;
	private double _amount;
	private String _currencyCode;
	private String _description;

	public SKProduct() {
	}

	/**
	 * Fields missing from the JSON become empty strings, and a missing price_amount_micros becomes
	 * NaN; for example, 1990000 micros gives an amount of 1.99.
	 */
	public SKProduct(String jsonStr) throws JSONException {
		JSONObject src = new JSONObject(jsonStr);
		_title = src.optString("title");
		_productId = src.optString("productId");
		_price = src.optString("price");
		// Divides by one million to turn micro-units into whole currency units; the value is
		// stored already converted.
		_amount = src.optDouble("price_amount_micros") / 1000000;
		_currencyCode = src.optString("price_currency_code");
		_description = src.optString("description");
	}
	
	/**
	 * Strings are immutable, so sharing them with the copy is enough to keep the two objects
	 * independent.
	 */
	@Override
	public SKProduct clone() {
		SKProduct result = new SKProduct();
		result._title  = _title;
		result._productId  = _productId;
		result._price = _price;
		result._amount = _amount;
		result._currencyCode = _currencyCode;
		result._description = _description;
		return result;
	}
	
	@Override
	public String toString() {
		String	s;
		// If building the JSON throws, the stack trace is printed and the literal "{}" is returned
		// instead of propagating the error.
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("title", _title);
			jsonObj.put("productId", _productId);
			jsonObj.put("price", _price);
			jsonObj.put("price_amount_micros", _amount);
			jsonObj.put("price_currency_code", _currencyCode);
			jsonObj.put("description", _description);
			s = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			s = "{}";
		}
		return s;
	}

	public String getTitle() {
		return _title;
	}
	
	public String getProductId() {
		return _productId;
	}
	
	public String getPrice() {
		return _price;
	}

	public double getAmount() {
		return _amount;
	}

	public String getCurrencyCode() {
		return _currencyCode;
	}

	public String getDescription() {
		return _description;
	}
}
