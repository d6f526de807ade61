/*
 * Wraps the Play Store's version 3 billing service: startSetup binds the service and keeps the
 * activity, and every later call reads the bound service and the activity's package name from
 * those fields. While no service is bound, which is the case before setup connects and after a
 * disconnect, product lookup and owned purchases answer with empty lists and a buy request answers
 * HELPER_NOT_SET_UP. A purchase spans two calls: requestBuyProduct keeps its listener and opens
 * the store's screen, then handleActivityResult, fed from the activity's onActivityResult, hands
 * that listener the outcome once. getResponseDesc turns both store and helper codes into text.
 */
package com.zalmelix.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (version 3): setup, product details, the
 * purchase screen, owned purchases and consumption. Store response codes are 0 and up; the
 * helper's own failures are the negative codes below.
 */
public class SKHelper {
	public interface OnSetupFinishedListener {
		void onSetupFinished(SKResult result);
	}

	public interface OnPurchaseListener {
		void onPurchaseFinished(SKResult result, SKPurchase purchase);
	}

	/**
	 * Passed as the first argument of every service call, so setup checks support for the same
	 * version the later calls use.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * handleActivityResult claims only results carrying this request code.
	 */
	static final int REQUEST_CODE_PURCHASE = 10001;

	/**
	 * Each code maps to HELPER_DESC at index -1000 minus the code, so -1001 reads entry 1 and
	 * -1008 reads entry 8.
	 */
	public static final int HELPER_REMOTE_EXCEPTION = -1001;
	public static final int HELPER_BAD_RESPONSE = -1002;
	public static final int HELPER_SEND_INTENT_FAILED = -1004;
	public static final int HELPER_USER_CANCELLED = -1005;
	public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int HELPER_NOT_SET_UP = -1008;

	/**
	 * Indexed directly by the store's response code, 0 through 8.
	 */
	private static final String[] STORE_DESC = {
		"OK", "User cancelled", "Service unavailable", "Billing unavailable", "Item unavailable",
		"Developer error", "Error", "Item already owned", "Item not owned" };
	/**
	 * Indexed by -1000 minus a helper code; entries 3 and 7 have text but no constant above.
	 */
	private static final String[] HELPER_DESC = {
		"", "Remote exception during the store call", "Bad response from the store",
		"Purchase signature verification failed", "Sending the purchase intent failed",
		"User cancelled the purchase", "Unknown purchase response", "Missing token",
		"Billing is not set up" };

	private static SKHelper _instance = null;

	private Activity _activity;
	private IInAppBillingService _service;
	private OnPurchaseListener _purchaseListener;

	/**
	 * Created lazily on the first call, with no lock, and kept for the life of the process.
	 */
	public static SKHelper getInstance() {
		if (_instance == null)
			_instance = new SKHelper();
		return _instance;
	}

	/**
	 * For example, 7 gives "Item already owned" and -1005 gives index 5, "User cancelled the
	 * purchase"; 9, -999 and -1009 all fall outside both tables and give "Unknown response" with
	 * the code.
	 */
	public static String getResponseDesc(int code) {
		if (code >= 0 && code < STORE_DESC.length)
			return STORE_DESC[code];
		if (code <= -1000 && -1000 - code < HELPER_DESC.length)
			return HELPER_DESC[-1000 - code];
		return "Unknown response " + code;
	}

	/**
	 * Binds the store's billing service; the listener hears whether in-app billing is supported.
	 */
	public void startSetup(Activity activity, final OnSetupFinishedListener listener) {
		// Kept for the package name every service call sends and for launching the purchase screen
		// later.
		_activity = activity;
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Stored before the support check, so the other methods count as set up even when
				// billing turns out to be unsupported.
				_service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// The store's code goes to the listener unchanged; 0 means in-app items are
					// supported.
					response = _service.isBillingSupported(API_VERSION, _activity.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = HELPER_REMOTE_EXCEPTION;
				}
				// ServiceConnection callbacks run on the main thread, so the listener is called
				// there.
				listener.onSetupFinished(new SKResult(response));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, lookups return empty lists and buy requests report
				// HELPER_NOT_SET_UP until the service connects again.
				_service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Newer Android versions reject an implicit service intent, so the bind is pinned to the
		// store's package.
		intent.setPackage("com.android.vending");
		// When the bind fails the connection is never called, so the listener hears code 3,
		// "Billing unavailable", straight away.
		if (!activity.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			listener.onSetupFinished(new SKResult(3));
	}

	/**
	 * Returns the store's product JSON for each of the ids it knows; empty when the store can't be
	 * asked.
	 */
	public ArrayList<String> requestProducts(ArrayList<String> productIds) {
		// Ids the store doesn't know are simply absent, so the result can be shorter than
		// productIds.
		ArrayList<String> products = new ArrayList<String>();
		if (_service == null)
			return products;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", productIds);
		try {
			Bundle details = _service.getSkuDetails(API_VERSION, _activity.getPackageName(), ITEM_TYPE_INAPP, query);
			// Any non-zero store code leaves the list empty, the same as having no service.
			if (details.getInt("RESPONSE_CODE") == 0)
				products.addAll(details.getStringArrayList("DETAILS_LIST"));
		} catch (RemoteException e) {
			Log.e("billing", "getSkuDetails failed", e);
		}
		return products;
	}

	/**
	 * Unlike requestProducts, a RemoteException reaches the caller here.
	 */
	public ArrayList<SKPurchase> queryPurchases() throws RemoteException {
		ArrayList<SKPurchase> purchases = new ArrayList<SKPurchase>();
		if (_service == null)
			return purchases;
		// The continuation token is null and only this one call is made, so only the first page
		// the service returns is read.
		Bundle owned = _service.getPurchases(API_VERSION, _activity.getPackageName(), ITEM_TYPE_INAPP, null);
		if (owned.getInt("RESPONSE_CODE") != 0)
			return purchases;
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The data and signature lists are parallel: entry i of one pairs with entry i of the
		// other.
		for (int i = 0; i < data.size(); i++) {
			try {
				// An entry whose JSON won't parse is logged and left out; the others are still
				// returned.
				purchases.add(new SKPurchase(data.get(i), signatures.get(i)));
			} catch (JSONException e) {
				Log.e("billing", "bad purchase data: " + data.get(i));
			}
		}
		return purchases;
	}

	/**
	 * Opens the store's purchase screen; its result comes back through handleActivityResult.
	 */
	public void requestBuyProduct(String productId, String developerPayload, OnPurchaseListener listener) {
		if (_service == null) {
			listener.onPurchaseFinished(new SKResult(HELPER_NOT_SET_UP), null);
			return;
		}
		try {
			// The developer payload goes to the store as given and comes back inside the purchase
			// JSON, where SKPurchase reads it.
			Bundle buy = _service.getBuyIntent(API_VERSION, _activity.getPackageName(), productId, ITEM_TYPE_INAPP, developerPayload);
			int response = buy.getInt("RESPONSE_CODE");
			// For example, 7 ("Item already owned") is reported at once, and no screen opens.
			if (response != 0) {
				listener.onPurchaseFinished(new SKResult(response), null);
				return;
			}
			PendingIntent screen = buy.getParcelable("BUY_INTENT");
			// Saved before the screen starts so handleActivityResult can find it; a second buy
			// before the first result replaces it.
			_purchaseListener = listener;
			_activity.startIntentSenderForResult(screen.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			listener.onPurchaseFinished(new SKResult(HELPER_REMOTE_EXCEPTION), null);
		} catch (IntentSender.SendIntentException e) {
			listener.onPurchaseFinished(new SKResult(HELPER_SEND_INTENT_FAILED), null);
		}
	}

	/**
	 * Takes the purchase screen's result and returns true; any other request is left to the
	 * caller.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes, and also when no purchase is waiting, so a
		// repeated result goes to the caller.
		if (requestCode != REQUEST_CODE_PURCHASE || _purchaseListener == null)
			return false;
		OnPurchaseListener listener = _purchaseListener;
		// Cleared before any callback so each purchase gets exactly one answer.
		_purchaseListener = null;
		// The checks run in order: a cancel, then missing data, then any other result code or a
		// non-zero store code. RESULT_OK with RESPONSE_CODE 7 therefore gives
		// HELPER_UNKNOWN_PURCHASE_RESPONSE, while a missing RESPONSE_CODE reads as 0 and counts as
		// success.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(new SKResult(HELPER_USER_CANCELLED), null);
		} else if (data == null) {
			listener.onPurchaseFinished(new SKResult(HELPER_BAD_RESPONSE), null);
		} else if (resultCode != Activity.RESULT_OK || data.getIntExtra("RESPONSE_CODE", 0) != 0) {
			listener.onPurchaseFinished(new SKResult(HELPER_UNKNOWN_PURCHASE_RESPONSE), null);
		} else {
			try {
				// Pairs the returned purchase JSON with its signature; JSON that doesn't parse is
				// reported as a bad response.
				SKPurchase purchase = new SKPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onPurchaseFinished(new SKResult(0), purchase);
			} catch (JSONException e) {
				listener.onPurchaseFinished(new SKResult(HELPER_BAD_RESPONSE), null);
			}
		}
		return true;
	}

	public void consumePurchase(SKPurchase purchase) {
		try {
			// The token identifies the purchase to the store. A failure is only logged, so the
			// caller can't tell whether the item was consumed.
			int response = _service.consumePurchase(API_VERSION, _activity.getPackageName(), purchase.getToken());
			if (response != 0)
				Log.e("billing", "consume " + purchase.getSku() + ": " + getResponseDesc(response));
		} catch (RemoteException e) {
			Log.e("billing", "consume failed", e);
		}
	}
}
