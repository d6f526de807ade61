/*
 * Implements the store interface with no real purchases. Product and purchase queries hand back
 * empty arrays at once. Any purchase attempt is reported back through MOMExtInterface as a
 * store.payment result with a cancel status. One shared instance comes from getInstance.
 * startSetup must run before getUID, which reads the device id through the stored activity.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Emptystore implements MarketIntf {

	/**
	 * Created lazily on first getInstance call; the creation is not synchronized.
	 */
	private static Emptystore _instance = null;
	private static Activity _activity= null;

	public static Emptystore getInstance(){
		if(_instance == null)
			_instance = new Emptystore();
		return _instance;
	}

	@Override
	public void finalize(){
	}
	
	public boolean test() {
		requestProducts(null,null);
		return true;
	}

	@Override
	public void startSetup(Activity act) {
		_activity = act;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		return false;
	}

	public void buyCancelMessage(String pid)
    {

		JSONObject retObject = new JSONObject();

		try {
			retObject.put("productid", pid);
			// Passing null makes both helpers fall back to the game.userid and game.server_id
			// values from MOMLib.
			retObject.put("user_id", this.getValidUserId(null));
			retObject.put("server_id", this.getValidServerId(null));
			retObject.put("status", "calcel");
		} catch (JSONException e1) {
		}

		MOMExtInterface.getInstance().retriveQuery("store.payment", retObject);
	}

	public void requestProducts(JSONArray jProductList, MarketIntf.OnProducts oncomplete){

		JSONArray resultArray = new JSONArray();

		if (oncomplete != null)
		{
			// The callback runs synchronously with an empty array, before requestProducts returns.
			oncomplete.onComplete(resultArray);

		}

		return;
	}

	public void consumePurchase(String orderid){

		try {
			// The order id is not read; every call reports the same empty status.
			JSONObject pendingJson = new JSONObject();
			pendingJson.put("status", "empty");
			pendingJson.put("data", "");
			MOMExtInterface.getInstance().retriveQuery("store.payment", pendingJson);
		} catch (JSONException e) {
		}
	}

	public void queryPurchases(MarketIntf.OnPurchases oncomplete){
		JSONArray result = new JSONArray();
		if (oncomplete != null)
		{
			oncomplete.onComplete(result);
		}
	}

	public void flushProducts(){

	}

	public String getValidServerId(String strServId)
    {
        // Blank or whitespace-only ids count as missing, so " " also falls back to MOMLib's
        // game.server_id.
        return (strServId == null || strServId.trim().length() == 0)? MOMLib.get("game.server_id") : strServId;
    }

    public String getValidUserId(String strUserId)
    {
        return (strUserId == null || strUserId.trim().length() == 0)? MOMLib.get("game.userid") : strUserId;
    }

    public  String getUID() {
        String androidId = Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String uuid = UUID.randomUUID().toString().replace("-","") ;
        // Appends a random UUID with its dashes removed (32 hex digits), so each call returns a
        // different value.
        return androidId + uuid;
    }

	@Override
	public int buyProduct(String pid, JSONObject attachData) {
		// Every purchase is reported as cancelled at once and 0 is returned, with no store screen
		// shown.
		buyCancelMessage(pid);
		return 0;
	}
}
