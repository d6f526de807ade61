/*
 * Connects the Tapjoy SDK once through init, records whether that connect succeeded, and forwards
 * JSON commands to Tapjoy's tracking and user-setting calls. Each command method picks one call by
 * the string in the object's "delimiter" field and does nothing for a value it does not match.
 * requestPlacement requests content for a named placement, shows it as soon as it is ready, and
 * reports failure or dismissal through MOMExtInterface.retriveQuery with the caller's msg and
 * serial. getInstance returns null until init has run.
 */
package com.zalmelix.utils;

import android.app.Activity;

import com.zalmelix.mom.MOMExtInterface;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class TapjoyManager
{
    private static TapjoyManager _instance;
    /**
     * Starts false and is set only by the connect listener, so isConnected reads false until the
     * SDK reports success.
     */
    private boolean _connected = false;

    public static TapjoyManager getInstance()
    {
        return _instance;
    }

    /**
     * Only the first call connects; later calls, even with another key, do nothing. The instance
     * is assigned before connect is called, so the listener's getInstance lookup finds it.
     */
    public static void init(Activity context, String sdkKey, boolean enableLog)
    {
        if (_instance == null)
        {
            _instance = new TapjoyManager();
            
            Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();    
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
            Tapjoy.connect(context, sdkKey, connectFlags, new TJConnectListener()
            {
                
                @Override
                public void onConnectSuccess()
                {
                    TapjoyManager.getInstance().didConnectSuccess();
                }
                
                @Override
                public void onConnectFailure()
                {
                    TapjoyManager.getInstance().didConnectFail();
                    
                }
            });
            Tapjoy.setDebugEnabled(enableLog);
        }
    }
    
    /**
     * Static and independent of init, so it forwards the activity start even before any connect.
     */
    public static void onStart(Activity activity)
    {
        Tapjoy.onActivityStart(activity);
    }
    
    public static void onStop(Activity activity)
    {
        Tapjoy.onActivityStop(activity);
    }
    
    
    public interface ViewNotifier
    {
        void onViewNotify(int placementId, String annotation);
    }
    
    public interface ConnectNotifier
    {
        void onConnectNotify(boolean result);
    }
    
    public boolean isConnected()
    {
        return _connected;
    }
    
    public void connect(String userId, final ConnectNotifier notify)
    {
        
    }


    private void didConnectFail()
    {
        _connected = false;
    }
    private void didConnectSuccess()
    {
        _connected = true;
    }
    
    /**
     * Static, so only the last request's message and serial are kept; each placement's listener
     * reports with its own request's values instead.
     */
    private static String _last_msg;
    private static String _last_serial;
    private void SetLastMsg(String msg, String serial)
    {
        _last_msg = msg;
        _last_serial = serial;
    }
    private String GetLastMsg()
    {
        return _last_msg;
    }
    
    private String GetLastSerial()
    {
        return _last_serial;
    }
    
    /**
     * Content is shown as soon as it is ready. A failure sends result false with state failed and
     * the error text; a dismissal sends result true with state close. The success, show, purchase
     * and reward callbacks send nothing. The request is made only after the listener is attached.
     */
    public void requestPlacement(Activity context, final String msg, final String serial, String placementName)
    {
        SetLastMsg(msg, serial);
        TJPlacement tjPlacement = new TJPlacement(context, placementName, new TJPlacementListener() {
            
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                
            }
            
            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                
                    JSONObject ret = new JSONObject();
                    try
                    {
                        ret.put("result", false);
                        ret.put("_serial", serial);
                        ret.put("state", "failed");
                        ret.put("error", error.toString());
                    }
                    catch (JSONException e)
                    {
                    }
                
                // Sent even if building the reply failed, carrying whatever fields were added
                // before the failure.
                MOMExtInterface.getInstance().retriveQuery(msg, ret);                    
            }
            
            @Override
            public void onContentShow(TJPlacement placement) {
                
            }
            
            @Override
            public void onContentReady(TJPlacement placement)
            {
                // Shows at once, so the caller needs no separate show step once content loads.
                placement.showContent();
            }
            
            @Override
            public void onContentDismiss(TJPlacement placement)
            {
                JSONObject ret = new JSONObject();
                try
                {
                    ret.put("result", true);
                    ret.put("_serial", serial);
                    ret.put("state", "close");
                }
                catch (JSONException e)
                {
                }
                MOMExtInterface.getInstance().retriveQuery(msg, ret);
            }
            
            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request,
                    String productId) {
                
            }
            
            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request,
                    String itemId, int quantity)
            {
                
            }
        });
        tjPlacement.requestContent();
        
    }
    
    /**
     * Codes in order: 101 sends the name; 102 the name and a value; 103 a category, name and
     * value; 104 a category, name and two parameters; 105 those plus a value; 106 plus a named
     * value; 107 plus two named values; 108 plus three. Missing strings become empty, missing
     * numbers 0, and a missing or unknown delimiter sends nothing.
     */
    public void TrackEvent(String msg, JSONObject obj)
    {
        // compareTo returns 0 only for an exact, case-sensitive match, so " 101" with a space
        // matches no branch.
        if ("101".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.trackEvent(obj.optString("name", ""));
        }
        else if ("102".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.trackEvent(obj.optString("name", ""), obj.optLong("value"));
        }
        else if ("103".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.trackEvent(obj.optString("category", ""), obj.optString("name", ""), obj.optLong("value"));
        }
        else if ("104".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.trackEvent(obj.optString("category", ""), obj.optString("name", ""), obj.optString("parameter1", ""), obj.optString("parameter2", ""));
        }
        else if ("105".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.trackEvent(obj.optString("category", ""), obj.optString("name", ""), obj.optString("parameter1", ""), obj.optString("parameter2", ""),obj.optLong("value"));
        }
        else if ("106".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.trackEvent(obj.optString("category", ""), obj.optString("name", ""), obj.optString("parameter1", ""), obj.optString("parameter2", ""),obj.optString("valueName", ""), obj.optLong("value"));
        }
        else if ("107".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.trackEvent(obj.optString("category", ""), obj.optString("name", ""), obj.optString("parameter1", ""), obj.optString("parameter2", ""),obj.optString("value1Name", ""), obj.optLong("value1"), obj.optString("value2Name", ""), obj.optLong("value2"));
        }
        else if ("108".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.trackEvent(obj.optString("category", ""), obj.optString("name", ""), obj.optString("parameter1", ""), obj.optString("parameter2", ""),obj.optString("value1Name", ""), obj.optLong("value1"), obj.optString("value2Name", ""), obj.optLong("value2"), obj.optString("value3Name", ""), obj.optLong("value3"));
        }
    }
    
    /**
     * 201 sends the detail string with a campaign id. 202 sends product, currency code, price and
     * a campaign id, read from the key campaignid in lower case, while 201 reads campaignId.
     */
    public void TrackPurchase(String msg, JSONObject obj)
    {
        if ("201".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.trackPurchase(obj.optString("detail", ""), obj.optString("campaignId", ""));
        }
        else if ("202".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.trackPurchase(obj.optString("productId", ""), obj.optString("code", ""), obj.optDouble("price"), obj.optString("campaignid", ""));
        }
    }

    /**
     * Codes 301 to 306 set the user id, level, friend count, app data version, a cohort variable
     * by index, and debug mode. Missing numbers become 0 and a missing boolean false, so 306
     * without "enabled" turns debug logging off.
     */
    public void Set(String msg, JSONObject obj)
    {
        if ("301".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.setUserID(obj.optString("userid", ""));
        }
        else if ("302".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.setUserLevel(obj.optInt("userlevel"));
        }
        else if ("303".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.setUserFriendCount(obj.optInt("friendcount"));
        }
        else if ("304".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.setAppDataVersion(obj.optString("dataversion", ""));
        }
        else if ("305".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.setUserCohortVariable(obj.optInt("variableindex"), obj.optString("value", ""));
        }
        else if ("306".compareTo(obj.optString("delimiter", "")) == 0)
        {
            Tapjoy.setDebugEnabled(obj.optBoolean("enabled"));
        }
    }
}
