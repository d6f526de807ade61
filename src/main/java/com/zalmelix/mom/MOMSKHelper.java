/*
 * Bridges a billing helper to the game's store interface. startSetup stores the activity and
 * starts billing setup, and requestProducts fetches product details and caches them by product id.
 * buyProduct only proceeds for ids cached by an earlier requestProducts. Purchases found by
 * buyProduct, consumePurchase or flushProducts go through purchaseFinished, which posts the
 * receipt to the payment endpoint and consumes the purchase only if the server confirms it.
 * Outcomes go out as JSON on the store.payment query. User and server ids travel in the developer
 * payload as userId|serverId and fall back to stored game values when missing or blank.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.zalmelix.billing.SKHelper;
import com.zalmelix.billing.SKProduct;
import com.zalmelix.billing.SKPurchase;
import com.zalmelix.billing.SKResult;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MOMSKHelper implements MarketIntf {

	/**
	 * Product details from the last requestProducts, keyed by product id; buyProduct rejects ids
	 * not found here, and purchaseFinished reads currency, price and amount from it.
	 */
	Hashtable<String, SKProduct> mProducts = new Hashtable<String, SKProduct>();

	private static MOMSKHelper _instance = null;
	private static Activity _activity = null;
	
	public MOMSKHelper(){
	}

	/**
	 * Lazily creates the shared instance on first call; the public constructor still allows other
	 * instances, each with its own product cache.
	 */
	public static MOMSKHelper getInstance() {
		if (_instance == null) {
			_instance = new MOMSKHelper();
		}
		return _instance;
	}

	@Override
	public void startSetup(Activity act) {
		_activity = act;
		
		SKHelper.getInstance().startSetup(act,
				new SKHelper.OnSetupFinishedListener() {
					@Override
					public void onSetupFinished(SKResult result) {
						Log.d("billing", "Setup finished.");
						
						// The setup outcome is only logged, and the caller gets no result either
						// way.
						if (!result.isSuccess()) {
							return;
						}
						else{
							Log.d("billing", "Setup successful. Querying inventory.");
						}
					}
				});		
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Delegates so the billing helper can pick out its own purchase flow result; the returned
		// flag tells the caller whether it was handled.
		return SKHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void requestProducts(JSONArray productids, OnProducts callback) {
		
		// A null list returns without calling the callback, unlike an empty list, which still
		// reports an empty result.
		if(productids == null)
			return;
		
		ArrayList<String> productid_list = new ArrayList<String>();
		
		for(int i=0; i < productids.length(); i++){
			String key = null;
			try {
				// Entries that getString rejects are logged and skipped, so the list passed on may
				// be shorter than the input.
				key = productids.getString(i);
				productid_list.add(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Cleared before the fetch, so products from an earlier request can't be bought once this
		// call replaces them.
		mProducts.clear();
		ArrayList<String> productList = SKHelper.getInstance().requestProducts(productid_list);
		// Static test product entry
		productList.add("{\"title\":\"android.test.purchased (Mother of Myth)\",\"price\":\"\u20a91,041\",\"type\":\"inapp\",\"description\":\"android.test.purchased\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"productId\":\"android.test.purchased\"}");
		JSONArray resultArray = new JSONArray();
		// Each entry is parsed as product JSON and renamed into title, productid, price, amount,
		// currency and desc; an entry that fails to parse is dropped silently while the rest still
		// reach both the result and the cache.
		for(String getProduct : productList){
			try {
				JSONObject dst = new JSONObject();
				SKProduct skItem = new SKProduct(getProduct);
				mProducts.put(skItem.getProductId(), skItem);
				dst.put("title", skItem.getTitle());
				dst.put("productid", skItem.getProductId());
				dst.put("price", skItem.getPrice());
				dst.put("amount", skItem.getAmount());
				dst.put("currency", skItem.getCurrencyCode());
				dst.put("desc", skItem.getDescription());
				resultArray.put(dst);
			} catch (JSONException e) {
			}
		}
		
		// The callback runs synchronously on the calling thread, after the cache holds every
		// product that parsed.
		if(callback != null){
			callback.onComplete(resultArray);
		}

	}

	@Override
	public void consumePurchase(final String orderid) {

		// The Handler binds to the calling thread's looper, so the lookup runs later on that same
		// thread; a thread without a looper makes this constructor throw.
		Handler handler = new Handler();

		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<SKPurchase> purchaseList = SKHelper.getInstance()
							.queryPurchases();
					
					for (SKPurchase purchase : purchaseList) {
						// Order ids match ignoring case, only the first match is finished, and a
						// null order id never matches.
						if(orderid != null && orderid.equalsIgnoreCase(purchase.getOrderId())){
							purchaseFinished(purchase);
							return;
						}
					}
				} catch (RemoteException e) {

				}
				
				// Reached when no purchase matches or the query fails, and reports status empty
				// with the literal string "{}" as data.
				try {
					JSONObject pendingJson = new JSONObject();
					pendingJson.put("status", "empty");
					pendingJson.put("data", "{}");
					MOMExtInterface.getInstance().retriveQuery("store.payment", pendingJson);
				} catch (JSONException e1) {
				}
			}
		});	
	}

	@Override
	public void queryPurchases(OnPurchases callback) {
		
		JSONArray result = new JSONArray();

		try {
			ArrayList<SKPurchase> purchaseList = SKHelper.getInstance()
					.queryPurchases();

			for(int i=0; i < purchaseList.size(); i++){
				String userid = null;
				String serverid = null;
				// The payload is split on '|', with the first part as user id and the second as
				// server id; a missing part throws and leaves that id null. The later getValid
				// calls then fill it from stored values, so "42" gives user 42 and the stored
				// server id.
				String attachmentTag = purchaseList.get(i).getDeveloperPayload();
				if(attachmentTag == null){
					userid = getValidUserId(null);
					serverid = getValidServerId(null);
				}
				else{
					String[] array = attachmentTag.split("\\|");
					try{
						userid = getValidUserId(array[0]);
					}
					catch (Exception e){
						userid = null;
					}
					try{
						serverid = getValidServerId(array[1]);
					}
					catch (Exception e){
						serverid = null;
					}
				}
				JSONObject obj = new JSONObject();
				try {
					obj.put("productid", purchaseList.get(i).getSku());
					obj.put("orderid", purchaseList.get(i).getOrderId());
					obj.put("user_id", getValidUserId(userid));
					obj.put("server_id", getValidServerId(serverid));
					result.put(obj);
				} catch (JSONException e) {
				}
			}
			
		} 
		catch (RemoteException e) {
			
		}
		
		// Reports whatever was collected, which is an empty array if the query failed.
		if(callback != null){
			callback.onComplete(result);
		}
		
	}

	@Override
	public void flushProducts() {
		Handler handler = new Handler();

		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<SKPurchase> purchaseList = SKHelper.getInstance().queryPurchases();
					
					for (SKPurchase purchase : purchaseList) {
						// Every owned purchase goes through purchaseFinished in turn, and each one
						// blocks on its own server post.
						purchaseFinished(purchase);
					}
				} catch (RemoteException e) {

				}
				
			}
		});	
	}

	@Override
	public int buyProduct(final String productId, JSONObject attachment) {
		// Returns -1 at once for ids missing from the cache; 0 only means the purchase was
		// scheduled, and the outcome arrives later on store.payment.
		SKProduct skProduct = mProducts.get(productId);
		if(skProduct == null){
			return -1;
		}
		
		Handler handler = new Handler();

		handler.post(new Runnable() {

			@Override
			public void run() {
				
				final String userId = MOMLib.get("game.userid", "");
				final String serverId = MOMLib.get("game.server_id", "");
				// For example, user 42 on server 7 gives the payload "42|7", which
				// purchaseFinished later splits back apart.
				String attachmentTag = userId +"|"+ serverId;
				SKHelper.getInstance().requestBuyProduct(productId, attachmentTag, new SKHelper.OnPurchaseListener(){
					
					@Override
					public void onPurchaseFinished(SKResult result, SKPurchase purchase) {
						
						// A success result without a purchase object falls to the failure branch.
						if(result.isSuccess() && purchase != null){
							purchaseFinished(purchase);
						}
						else{
							try{
								JSONObject retObject = new JSONObject();  
								retObject.put("productid", productId);
								retObject.put("user_id", getValidUserId(userId));
								retObject.put("server_id", getValidServerId(serverId));
								// A user cancel is reported with the cancel status; every other
								// failure is reported as failed, with its code and message.
								if(SKHelper.HELPER_USER_CANCELLED == result.getResponse()){
									retObject.put("status", "calcel");
								}
								else{
									retObject.put("status", "failed");
								}
								retObject.put("error_code", result.getResponse());
								retObject.put("error_msg", result.getMessage());
								MOMExtInterface.getInstance().retriveQuery("store.payment", retObject);
							}
							catch(JSONException e){
								
							}
						}
					}
				});
			}
		});
		
		return 0;
	}
	
	public String getValidServerId(String serverId){
		// Null, empty or whitespace-only ids fall back to the stored game.server_id, so "  "
		// yields the stored value while " 7 " is returned untrimmed.
		return (serverId == null || serverId.trim().length() == 0) ? MOMLib.get("game.server_id") : serverId;
	}
	
	public String getValidUserId(String userId){
		return (userId == null || userId.trim().length() == 0) ? MOMLib.get("game.userid") : userId;
	}
	
	/**
	 * Reports pending without consuming, so the purchase stays owned and a later consumePurchase
	 * or flushProducts can retry it.
	 */
	private void purchasePending(SKPurchase purchase){
		
		try {
			JSONObject puObject = new JSONObject();
			puObject.put("productid", purchase.getSku());
			puObject.put("status", "pending");
			MOMExtInterface.getInstance().retriveQuery("store.payment", puObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void cleanPurchaseCache(SKPurchase purchase){
	}
	
	private void purchaseFinished(SKPurchase purchase){
		
		try{
			
		JSONObject sjson = new JSONObject();
		
		String userid = null;
		String serverid = null;
		JSONObject attachment = null;
		
		// developer payload is "userId|serverId"
		String attachmentTag = purchase.getDeveloperPayload();
		
		if(attachmentTag == null){
			userid = getValidUserId(null);
			serverid = getValidServerId(null);
		}
		else{
			String[] array = attachmentTag.split("\\|");
			try{
				userid = getValidUserId(array[0]);
			}
			catch (Exception e){
				userid = null;
			}
			try{
				serverid = getValidServerId(array[1]);
			}
			catch (Exception e){
				serverid = null;
			}
		}
		
		// The market defaults to google, and the locale is the device's country code, which may be
		// empty.
		sjson.put("market", MOMLib.get("adt.market", "google"));
		sjson.put("locale", Locale.getDefault().getCountry());
		sjson.put("user_id", getValidUserId(userid));
		sjson.put("server_id", getValidServerId(serverid));
		sjson.put("productid", purchase.getSku());
		sjson.put("attachment", attachment);
		// The fixed test order id gets a random hex suffix so that repeated test purchases send
		// distinct transaction ids.
		if("transactionId.android.test.purchased".equals(purchase.getOrderId())){
			sjson.put("transid", purchase.getOrderId() + Double.toHexString(Math.random()));
		}
		else{
			sjson.put("transid", purchase.getOrderId());				
		}
		sjson.put("receipt", purchase.getToken());
		
		// An empty signature is replaced by a fixed value so that the field is always present.
		if(purchase.getSignature().length() > 0){
			sjson.put("signature", purchase.getSignature());
		}
		else{
			sjson.put("signature", "790701");
		}
		// The one-argument encode uses the platform default charset.
		sjson.put("signed_data", URLEncoder.encode(purchase.getOriginalJson()));
		
		// Blocks the current thread until the post returns; the runnables and purchase listener
		// that call this are therefore held up for the whole round trip.
		JSONObject responseObject = new JSONObject(MOMLib.requestSyncPost("payment", sjson.toString()));
		// The purchase is consumed only when both the top-level success flag and result.result are
		// true; any other reply leaves it pending.
		if( responseObject.optBoolean("success", false) && 
				responseObject.optJSONObject("result").optBoolean("result", false) ){
			

			// Consumed only after the server confirms, so an unconfirmed purchase stays owned and
			// can be retried later.
			SKHelper.getInstance().consumePurchase(purchase);
			
			cleanPurchaseCache(purchase);
			
			JSONObject successJson = new JSONObject();
			successJson.put("productid", purchase.getSku());
			successJson.put("user_id", getValidUserId(userid));
			successJson.put("server_id", getValidServerId(serverid));
			successJson.put("status","success");
			
			SKProduct skitem = mProducts.get(purchase.getSku());
			if(skitem != null){
				successJson.put("currency", skitem.getCurrencyCode());
				successJson.put("price", skitem.getPrice());
			}
			
			// getString hands back the result object as JSON text, because org.json turns
			// non-string values into strings.
			successJson.put("data", responseObject.getString("result"));
			
			MOMExtInterface.getInstance().retriveQuery("store.payment", successJson);
			
			if(skitem != null){
				MOMEventLogger.getInstance().sendPurchase(Double.toString(skitem.getAmount()), skitem.getCurrencyCode());
			}
		}
		else{
			purchasePending(purchase);
		}
		
		}
		catch(JSONException e){
			e.printStackTrace();
			purchasePending(purchase);
		}
		
	}
}
