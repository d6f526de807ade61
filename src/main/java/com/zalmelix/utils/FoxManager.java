/*
 * Wraps the AdManager, AnalyticsManager and LtvManager calls behind one shared instance. init
 * builds it once and sends the default conversion. onResume sends the re-engagement conversion and
 * starts the analytics session only on the first resume after init. The Ltv methods turn JSON
 * fields into conversions and events. getInstance returns null until init has run.
 */
package com.zalmelix.utils;

import android.app.Activity;
import android.content.Intent;

import com.zalmelix.mom.MOMActivity;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

import org.json.JSONObject;

public class FoxManager
{
    private static AdManager _ad;
    private static FoxManager _instance;

    private static boolean _init = false;
	/**
	 * Set once and never reset here, so every later resume sends nothing.
	 */
	private static boolean _start_session = false;

    public static FoxManager getInstance()
    {
        return _instance;
    }
	
	public static void init(Activity context)
	{
		if (_instance == null)
		{
			_instance = new FoxManager();
			_init = true;

			_ad = new AdManager(MOMActivity.mSelf);
			_ad.sendConversion("default");
		}
	}
	
	public void onResume(Intent intent)
	{
		if (_init && ! _start_session)
		{
			AdManager ad = new AdManager(MOMActivity.mSelf);
			ad.sendReengagementConversion(intent);

			AnalyticsManager.sendStartSession(MOMActivity.mSelf);
			
			_start_session = true;
		}
	}
	
	public void LtvsendProduct(int send_id)
	{
	    LtvManager ltv = new LtvManager(_ad);
	    ltv.sendLtvConversion(send_id);
	}
	
	/**
	 * Missing fields fall back to empty strings, a price of "0" for the LTV params and JPY as the
	 * analytics currency; a missing sendId becomes 0.
	 */
	public void LtvPurchase(String s, JSONObject obj)
    {
        LtvManager ltv = new LtvManager(_ad);
        ltv.addParam("item", obj.optString("productId", ""));
        ltv.addParam("_price", obj.optString("price", "0"));
        ltv.addParam("_currency", obj.optString("code", ""));
        ltv.sendLtvConversion( obj.optInt("sendId") );
        AnalyticsManager.sendEvent(MOMActivity.mSelf, "Purchase", null, null, null, null, obj.optString("productId", ""), obj.optDouble("price"), 1, obj.optString("code", "JPY"));
    }
	
	public void LtvEvent(String s, JSONObject obj)
    {
        AnalyticsManager.sendEvent(MOMActivity.mSelf, obj.optString("eventname"), obj.optString("action"), obj.optString("label"), obj.optInt("value"));
    }
	
	public interface ViewNotifier
	{
	    void onViewNotify(int type, String tag);
	}
	
	public interface ConnectNotifier
	{
	    void onConnectNotify(boolean result);
	}
}
