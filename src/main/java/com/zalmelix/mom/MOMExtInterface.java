/*
 * Routes commands that native code sends through MOMLib.externalQuery to Android-side services:
 * social login, text and coupon dialogs, URL opening, the in-app store, game services, analytics,
 * local notifications and vibration. query picks a branch by message name and hands the JSON
 * arguments to a helper such as MOMSNS, MOMActivity.mSelf, TapjoyManager, FoxManager or the market
 * returned by getMarket. Replies go back through retriveQuery, which serializes a JSONObject and
 * passes it with the message name to MOMLib.retriveQuery. Most replies carry the request's
 * "_serial" so the native side can match them to the request. Many branches call
 * MOMActivity.mSelf, so that activity must exist before query runs.
 */
package com.zalmelix.mom;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zalmelix.utils.FoxManager;
import com.zalmelix.utils.Listener;
import com.zalmelix.utils.TapjoyManager;
import com.zalmelix.utils.WebNotifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MOMExtInterface {
    /**
     * Singleton reference returned by getInstance. The constructor overwrites it, so building a
     * second instance replaces the first.
     */
    private static MOMExtInterface _instance = null;
    private static Bundle _result = null;
    public MOMExtInterface(){
    	_instance = this;
        _result = new Bundle();
    }

    /**
     * Wraps the URL as {"url": url} and sends it to native code under the fixed message
     * "app.open.url". A JSONException from put is swallowed, and the reply is still sent.
     */
    public void onAppUrl( String url ) {    	
		JSONObject retObject = new JSONObject();
		try {
			retObject.put("url", url);
		} catch (JSONException e) {
		}
		retriveQuery("app.open.url",retObject);    	
    }

    /**
     * The message name is matched case-insensitively, and the first matching branch wins. Inner
     * keys such as "method", "network" and "Tag" are compared case-sensitively. Unknown names do
     * nothing. Always returns 0, because results arrive later through retriveQuery.
     */
    public int query( String msg, JSONObject json ) { 
    	// Echoed in replies so native code can pair each answer with its request. It is empty when
    	// the caller sent none.
    	String serial = json.optString("_serial", "");
		
    	if("social".compareToIgnoreCase(msg)==0) {

    		// Only "facebook" and "google" are handled; any other network value produces no call
    		// and no reply.
    		if("status".compareTo(json.optString("method", ""))==0) {
    			if("facebook".compareTo(json.optString("network", ""))==0)
    				MOMSNS.getInstance().loginStatus(msg, serial);
    			else if("google".compareTo(json.optString("network", ""))==0)
    				MOMActivity.mSelf.gplusLoginCheck(msg, serial);
    		}
    		else if("login".compareTo(json.optString("method", ""))==0) {
    			if("facebook".compareTo(json.optString("network", ""))==0) {
    				// Builds the Facebook permission list from "perm". For example,
    				// ["email","user_friends"] becomes String[]{"email","user_friends"}. A missing
    				// array gives an empty list, and entries that throw are logged and skipped.
    				JSONArray array = json.optJSONArray("perm");
    				ArrayList<String> permList = new ArrayList<String>();
    				if(array!=null){
    					for(int i=0; i<array.length(); i++){
    						try {
								permList.add(array.getString(i));
							} catch (JSONException e) {
    							e.printStackTrace();
							}
    					}
    				}
    				
    				MOMSNS.getInstance().facebookLogin(msg, serial, permList.toArray(new String[0]));
    			}
    			else if("google".compareTo(json.optString("network", ""))==0) {
    				MOMActivity.mSelf.gplusLogin(msg, serial);
    			}
    			else {
    				// Any network other than facebook or google, including a missing one, falls
    				// through to a guest login.
    				MOMSNS.getInstance().guestLogin(msg, serial);
    			}
    		}
    		else if("link".compareTo(json.optString("method", ""))==0) {
    			if("facebook".compareTo(json.optString("network", ""))==0) {
    				// Linking only supports Facebook and reuses facebookLogin with the same
    				// permission parsing as login.
    				JSONArray array = json.optJSONArray("perm");
    				ArrayList<String> permList = new ArrayList<String>();
    				if(array!=null){
    					for(int i=0; i<array.length(); i++){
    						try {
								permList.add(array.getString(i));
							} catch (JSONException e) {
    							e.printStackTrace();
							}
    					}
    				}
    				MOMSNS.getInstance().facebookLogin(msg, serial, permList.toArray(new String[0]));
    			}
    		}
    		else if("5rocks".compareTo(json.optString("method", ""))==0) {
    			// Forwards only when config "adt.tapjoy.enable" equals "true" in any case. An
    			// unset or empty key yields the default "false" from MOMLib.get.
    			if ("true".equalsIgnoreCase(MOMLib.get("adt.tapjoy.enable", "false"))) {
    				if("TrackEvent".compareTo(json.optString("Tag", ""))==0)
    					TapjoyManager.getInstance().TrackEvent(msg, json);
    				else if("TrackPurchase".compareTo(json.optString("Tag", ""))==0)
    					TapjoyManager.getInstance().TrackPurchase(msg, json);
    				else if("Set".compareTo(json.optString("Tag", ""))==0)
    					TapjoyManager.getInstance().Set(msg, json);
    			}
    		}
    		else if("Fox".compareTo(json.optString("method", ""))==0) {
    			if ("true".equalsIgnoreCase(MOMLib.get("adt.fox.enable", "false"))) {
    				if("TrackEvent".compareTo(json.optString("Tag", ""))==0)
    					FoxManager.getInstance().LtvEvent(msg, json);
    				else if("TrackPurchase".compareTo(json.optString("Tag", ""))==0)
    					FoxManager.getInstance().LtvPurchase(msg, json);
    				else if("send".compareTo(json.optString("Tag", ""))==0) {
    					// A missing "sendId" gives 0.
    					int send_id = json.optInt("sendId");
    					FoxManager.getInstance().LtvsendProduct(send_id);
    				}
    			}
    		}
    		else if("logout".compareTo(json.optString("method", ""))==0) {
    			if("facebook".compareTo(json.optString("network", ""))==0) {
    				MOMSNS.getInstance().logout(msg, serial);
    			}
    			else if("google".compareTo(json.optString("network", ""))==0) {
    				Log.d("PlusLog", "Logout");
    				MOMActivity.mSelf.gplusLogout(msg, serial);
    				Log.d("PlusLog", "Logout1");
    			}
    		}
    	}
    	else if ("EnterName".compareToIgnoreCase(msg)==0){
    		
    		// Each text falls back to a built-in default when the matching field is absent.
    		String hint = json.optString("hint", "Enter your name");
    		String tooShort = json.optString("tooShort", "Your name is too Short");
    		String stryes= json.optString("otherTxt", "yse");
    		String strno= json.optString("cancelTxt", "no");    		
    		MOMSNS.getInstance().enterName(msg, hint, tooShort, stryes, strno);
    	}
    	else if ("EnterCoupon".compareToIgnoreCase(msg)==0){
    		String hint = json.optString("hint", "Enter your coupon(coupon length is 16 char)");
    		String strCoupon_length = json.optString("coupon_lenght", "16");
    		// The length arrives as a string under "coupon_lenght". A missing field yields "16",
    		// which parses to 16.
    		int nCoupon_length = Integer.parseInt(strCoupon_length);
    		String tooShort = json.optString("tooShort", "Your coupon length is too Short");
    		MOMSNS.getInstance().enterCoupon(msg, hint, nCoupon_length, tooShort);
    	}
    	else if("FindFriend".compareToIgnoreCase(msg)==0){
    		String hint = json.optString("hint", "Enter your friend to find");
    		MOMSNS.getInstance().findfriend(msg, hint);
    	}
    	else if("Message".compareToIgnoreCase(msg)==0){
    		String message = json.optString("msg","");
    		MOMSNS.getInstance().msgbox(message);
    	}
		else if("invite".compareToIgnoreCase(msg)==0){
			String inviteMsg = json.optString("invite_msg","");	
			MOMSNS.getInstance().facebookInvite(msg, serial, inviteMsg);

		}
		else if("request".compareToIgnoreCase(msg)==0){
			MOMSNS.getInstance().request(json.optString("type",""), json.optString("title",""), json.optString("message",""));
		}
    	else if("input".compareToIgnoreCase(msg) == 0) {
    		// Opens a text prompt limited by "maxwords" (default 50). The listener replies later
    		// with result true, the typed text and the captured serial.
    		MOMActivity.mSelf.getInputText(json.optInt("maxwords", 50), new Listener.OnCommitTextListener () {
    			@Override
    			public void onCommitText(CharSequence charseq) {
    				JSONObject retObject = new JSONObject();
    				try {
    					retObject.put("_serial", serial);
    					retObject.put("result", true);
    					retObject.put("text", charseq.toString());
    				} catch (JSONException e) { }    				
    				retriveQuery(msg, retObject);
    			}
    		});    		
    	}
	    else if("input_number".compareToIgnoreCase(msg) == 0) {
		    	// Same reply shape as "input", but it uses the numeric input prompt.
		    	MOMActivity.mSelf.getInputNumber(json.optInt("maxwords", 50), new Listener.OnCommitTextListener () {
    			@Override
    			public void onCommitText(CharSequence charseq) {
    				JSONObject retObject = new JSONObject();
    				try {
    					retObject.put("_serial", serial);
    					retObject.put("result", true);
    					retObject.put("text", charseq.toString());
    				} catch (JSONException e) { }    				
    				retriveQuery(msg, retObject);
    			}
    		});    		
    	}
    	else if("open.url".compareToIgnoreCase(msg)==0) {
    		String url = json.optString("url", "http://");
    		String id = json.optString("id", "");
    		
    		// With "inapp" true, the URL opens in WebNotifier. Otherwise a "tstore" scheme goes to
    		// callTStoreLink, and any other URL goes to an ACTION_VIEW intent.
    		if(json.optBoolean("inapp", false)) {
    			WebNotifier.showNotifier(url, id);
    		}
    		else {
	    		Uri uri = Uri.parse(url);
	    		String scheme = uri.getScheme();
	    		if("tstore".equals(scheme)) {
	    			callTStoreLink(uri);
	    		}
	    		else {
	    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    			MOMActivity.mSelf.startActivity(intent);
	    		}
    		}
    	}
    	else if("app.close".compareToIgnoreCase(msg)==0) {
    		MOMActivity.mSelf.proc_close();
    	}
    	else if ("store.consume".compareToIgnoreCase(msg)==0){
    		// The success reply is sent before consumePurchase is called, so it does not reflect
    		// the outcome of the consume.
    		JSONObject retObject = new JSONObject();
				try {
					retObject.put("_serial", serial);
					retObject.put("result", true);
				} catch (JSONException e) { /* Nothing */ }    				
				retriveQuery(msg, retObject);
				
    		String orderId = json.optString("orderid", null);
    		getMarket().consumePurchase(orderId);
    	}
    	else if ("store.purchases".compareToIgnoreCase(msg)==0) {
    		// The reply waits for the market callback and carries the purchase array it supplies.
    		getMarket().queryPurchases(new MarketIntf.OnPurchases() {
				@Override
				public void onComplete(JSONArray validPurchases) {
					JSONObject retObject = new JSONObject();
					try {
						retObject.put("_serial", serial);
						retObject.put("result", true);
						retObject.put("purchases", validPurchases);
					} catch (JSONException e) { /* Nothing */ }    				
					retriveQuery(msg, retObject);
				}
    		});
		}
    	else if ("store.reqproducts".compareToIgnoreCase(msg)==0) {
    		getMarket().requestProducts(json.optJSONArray("products"), new MarketIntf.OnProducts() {
				@Override
				public void onComplete(JSONArray validProducts) {
					// A null product list ends the callback without sending any reply.
					if(validProducts == null)
						return;
					
					JSONObject retObject = new JSONObject();
					try {
						retObject.put("result", true);
						retObject.put("_serial", serial);
						retObject.put("products", validProducts);
					} catch (JSONException e) { /* Nothing */ }    				
					retriveQuery(msg, retObject);
				}
    		});
    	}
    	else if ("store.flush".compareToIgnoreCase(msg)==0) {
    		// As with consume, the reply is sent before flushProducts runs.
    		JSONObject retObject = new JSONObject();
    		try {
    			retObject.put("_serial", serial);
    			retObject.put("result", true);
    		} catch (JSONException e) { /* Nothing */ }    				
    		retriveQuery(msg, retObject);

    		getMarket().flushProducts();
    	}
    	else if ("store.buyproduct".compareToIgnoreCase(msg)==0) {
    		String productId = json.optString("productid", "");
    		JSONObject attachment = json.optJSONObject("attachment");
    		// The market returns an error code synchronously. 0 becomes result true and any other
    		// value becomes false, and the code itself is echoed back.
    		int errorCode = getMarket().buyProduct(productId, attachment);

    		JSONObject retObject = new JSONObject();
    		try {
    			retObject.put("_serial", serial);
    			retObject.put("productid", productId);
    			retObject.put("error_code", errorCode);
    			if (errorCode == 0) {
    				retObject.put("result", true);
    			} else {
    				retObject.put("result", false);
    			}
    		} catch (JSONException e) { /* Nothing */ }    				
    		retriveQuery(msg, retObject);
    	}
    	else if("gc.gplus".compareToIgnoreCase(msg) == 0) {
    		// Google game-service actions dispatch on "method". Unknown methods are ignored and
    		// none of these branches reply here.
    		if("status".compareTo(json.optString("method", ""))==0) {
    			MOMActivity.mSelf.gplusLoginCheck(msg, serial);
    		}
    		else if("login".compareTo(json.optString("method", ""))==0) {
        		MOMActivity.mSelf.gplusLogin(msg, serial);
    		}
    		else if("logout".compareTo(json.optString("method", ""))==0) {
    			MOMActivity.mSelf.gplusLogout(msg, serial);
    		}
    		else if("show".compareTo(json.optString("method", ""))==0) {
    			
        		MOMActivity.mSelf.gplusShow(json.optString("id", ""));
    		}
    		else if("achievement.load".compareTo(json.optString("method", ""))==0) {
        		MOMActivity.mSelf.gplusLoadAchievment();
    		}    		
			
    	}
    	else if("gc.reportscore".compareToIgnoreCase(msg)==0) {
    		String id = json.optString("id", "");
    		// A missing score is submitted as 0.
    		long score = json.optLong("score", 0);
    		MOMActivity.mSelf.gplusSubmitScore(id, score);
    		
    	}
    	else if("gc.achievement.unlock".compareToIgnoreCase(msg)==0) {
    		String id = json.optString("id", "");
    		MOMActivity.mSelf.gplusUnlockAchievment(id);
    		
    	}
    	else if("gc.achievement.inc".compareToIgnoreCase(msg)==0) {
    		String id = json.optString("id", "");
        	int point = json.optInt("point", 0);
        	MOMActivity.mSelf.gplusIncAchievment(id, point);
        	
    	}
    	else if("tapjoy.connect".compareToIgnoreCase(msg)==0) {
    		if ("true".equalsIgnoreCase(MOMLib.get("adt.tapjoy.enable", "false"))) {        	
    			json.optString("userId", "");
    		}
    	}
    	else if("tapjoy.showOffers".compareToIgnoreCase(msg)==0) {
    		if ("true".equalsIgnoreCase(MOMLib.get("adt.tapjoy.enable", "false"))) {        	
    		}
    	}
    	else if("tapjoy.requestPlacement".compareToIgnoreCase(msg)==0) {
			String placementName = json.optString("name", "");
			TapjoyManager.getInstance().requestPlacement(MOMActivity.mSelf, msg, serial, placementName);
    	}
    	else if("cb.showInterstitial".compareToIgnoreCase(msg)==0) {
    		MOMActivity.mSelf.showCBInterstitial();
    	}
    	else if("eventlog".compareToIgnoreCase(msg)==0) {
    		if("event".compareTo(json.optString("method", ""))==0) {
    			String eventName = json.optString("name", "");
    			String revenValue = json.optString("value", "");
    			// An event is sent only when both the name and the value are non-empty. The same
    			// rule applies to screen name, price and currency below.
    			if(eventName.length()>0 && revenValue.length()>0){
    				MOMEventLogger.getInstance().sendEvent(eventName, revenValue);
    			}
    			
    		}
    		else if("screen".compareTo(json.optString("method", ""))==0) {
    			String screenName = json.optString("name", "");
        		if(screenName.length()>0){
        			MOMEventLogger.getInstance().sendScreen(screenName);
        		}
    		}
    		else if("purchase".compareTo(json.optString("method", ""))==0) {
    			String priceValue = json.optString("value","");
    			String currencyCode = json.optString("code","");    			
        		if(priceValue.length()>0 && currencyCode.length()>0){
        			MOMEventLogger.getInstance().sendPurchase(priceValue, currencyCode);
        		}
      		}
    	}
    	else if("notification.local".compareToIgnoreCase(msg)==0) {
    		String show_type = json.optString("type","");
    		String send_title = json.optString("title","");
    		String send_msg = json.optString("msg","");    		
    		// A missing "time" passes 0 to SendLocalNotification.
    		int send_time = json.optInt("time",0);
    		MOMActivity.mSelf.SendLocalNotification(show_type, send_title, send_msg, send_time);       		
    	}
    	else if("vibrate".compareToIgnoreCase(msg)==0) {
    		int time = json.optInt("time", 0);
        	MOMActivity.mSelf.ActiveVibrate(time);       		
    	}    	
    	return 0;
    }

	/**
	 * Reads "adt.market" on every call, trimmed and compared ignoring case. For example, " TStore
	 * " selects Tstore. Any value other than nstore or tstore selects MOMSKHelper, unless
	 * "adt.gplay.support" is false, in which case Emptystore is used.
	 */
	public static MarketIntf getMarket() {
		// 중요: 마켓 선택
		if ("nstore".equalsIgnoreCase(MOMLib.get("adt.market", "google").trim())) {
			return Nstore.getInstance();
		} else if ("tstore".equalsIgnoreCase(MOMLib.get("adt.market", "google").trim())) {
			return Tstore.getInstance();
		} else {
			if (!MOMLib.getBoolean("adt.gplay.support", true)) {
				return Emptystore.getInstance();
			} else {
				return MOMSKHelper.getInstance();
			}
		}
	}
    
	/**
	 * Scans every installed application and stops at the first package name that contains the
	 * given id as a substring.
	 */
	public static boolean hasTStoreMarket(){
    	final PackageManager pm = MOMActivity.mSelf.getPackageManager();
    	List<ApplicationInfo> appList = pm.getInstalledApplications(0);
    	int nSize = appList.size();    	
    	boolean bret = false;
    	
		for(int i=0; i < nSize;i++ ) {
    		ApplicationInfo app = appList.get(i);
    		if(app.packageName.indexOf("com.skt.skaf.A000Z00040")!=-1) {
    			bret = true;
    			break;
    		}
    	}

		return bret;
	}
    
	public static void callTStoreLink(Uri uri) {
		String host = uri.getHost();
    	String path = uri.getLastPathSegment();
    	
    	if(hasTStoreMarket()) {    		
    		final PackageManager pm = MOMActivity.mSelf.getPackageManager();
    		Intent intent = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040"); 
    		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intent.setAction("COLLAB_ACTION"); 
    		intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + path + "/0").getBytes()); 
    		intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
    		MOMActivity.mSelf.startActivity(intent);
    		
    	}
    	else { // 설치 안되면 tstore 웹 실행
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+host+"/"+path));
            MOMActivity.mSelf.startActivity(intent);
      	}
	}
	/**
	 * Every reply goes out as a JSON string paired with the message name it answers.
	 */
	public void retriveQuery(String msg, JSONObject jsonObject) {
		MOMLib.retriveQuery(msg, jsonObject.toString());
	}

	/**
	 * Lazily creates the instance, and the constructor itself stores it in _instance.
	 */
	static public MOMExtInterface getInstance() {
		if(_instance == null)
			_instance = new MOMExtInterface();
		return _instance;
	}

	/**
	 * Returns 0 with no other effect, as does quit.
	 */
	public int exit() {
		
		return 0;
	}

	public int quit() {
		return 0;
	}
}
