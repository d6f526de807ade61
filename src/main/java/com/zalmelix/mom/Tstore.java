/*
 * Connects the app's market interface to an in-app purchase plugin. startSetup reads the plugin
 * mode and app id from MOMLib settings and creates the plugin. requestProducts then fetches the
 * product list and caches prices, and buyProduct sends a payment request. Each payment result is
 * saved as a pipe-separated line in a private SharedPreferences file keyed by transaction id, then
 * posted synchronously to the "payment" endpoint by procPurchase. A settled answer removes the
 * line, while no answer leaves it for flushProducts, consumePurchase or queryPurchases; every
 * outcome reaches the game as a "store.payment" query through MOMExtInterface.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tstore implements MarketIntf {
    /**
     * Created on the first getInstance call and then shared; startSetup must run on it before the
     * store calls, since they use the activity, plugin and preferences name it sets.
     */
    private static Tstore _instance=null;
    private static Activity _activity = null;
    private static String mStorePlugin;
    private static String mStoreAppId;
    private static String mStorePendingKey;
    private IapPlugin mIntf;
    /**
     * Filled by requestProducts and read by procPurchase; if products were never requested,
     * success messages carry no price and no purchase event is logged.
     */
    private HashMap<String, Double> mProductPrices=new HashMap<>();
    
    public static Tstore getInstance(){
        if(_instance==null){
            _instance=new Tstore();
        }
        return _instance;
    }
    
    @Override
    public void finalize(){
        mIntf.exit();
    }  
    
    /**
     * Runs a product request with no callback, so its only effects are filling the price cache and
     * logging the reply.
     */
    public boolean test()
    {
        requestProducts(null, null);
        return true;
    }
    
    @Override
    public void startSetup(Activity act){
        _activity=act;
        
        // Both settings fall back to the given defaults when MOMLib has no value for the key.
        mStorePlugin = MOMLib.get("tstore.plugin","development");
        mStoreAppId = MOMLib.get("tstore.appid","YOUR_TSTORE_APP_ID");
        mIntf = IapPlugin.getPlugin(act,mStorePlugin);
        // Name of the preferences file shared by every pending-purchase helper below.
        mStorePendingKey="titan_tstore_pending";
    }
    
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The plugin reports through its request callbacks, so no activity result is ever claimed
        // here.
        return false;
    }
    
    @Override
    public void requestProducts(JSONArray jProductList,final OnProducts onProducts){
        // The request is built from the app id alone with an empty product_id array, so the reply
        // decides which products are listed.
        mIntf.sendCommandRequest("{ \"method\" : \"request_product_info\", \"param\" : { \"appid\" : \"" + mStoreAppId + "\", \"product_id\" : [] } }", new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {
                JSONArray resultArray = new JSONArray();
                try {
                    JSONArray arr = new JSONObject(data.getContentToString()).getJSONObject("result").getJSONArray("product");
                    // Loop for array
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = new JSONObject();
                        int price = arr.getJSONObject(i).getInt("price");
                        String productid = arr.getJSONObject(i).getString("id");

                        item.put("productid", productid);
                        item.put("title", arr.getJSONObject(i).getString("name"));
                        // The display price uses grouping separators, e.g. 1200 becomes "1,200" in
                        // a locale using commas, while "amount" keeps the raw integer.
                        item.put("price", String.format("%,d", arr.getJSONObject(i).getInt("price")));
                        item.put("currency", "KRW");
                        item.put("amount", price);

                        item.put("desc","");
                        mProductPrices.put(productid,(double) price);

                        resultArray.put(item);
                    }
                    Log.d("TSTORE", data.getContentToString());
                } catch (JSONException e) {
                    Log.d("TSTORE", "Invalid JSON : " + data.getContentToString());
                }

                if (onProducts != null) {
                    onProducts.onComplete(resultArray);
                }
            }

            @Override
            public void onError(String reqid, String errcode, String errmsg) {
                if (onProducts != null) {
                    // Errors pass null rather than an empty array, so the caller can tell a failed
                    // request from an empty catalogue.
                    onProducts.onComplete(null);
                }
            }
        });
    }
    
    @Override
    public void consumePurchase(String orderId){
        // Looks for a saved line whose key matches orderId ignoring case and resends it; when none
        // matches, the game gets status "empty" instead.
        SharedPreferences prefs = _activity.getSharedPreferences(mStorePendingKey,Context.MODE_PRIVATE);
        Map<String, ?> keyMap=prefs.getAll();
        
        Iterator iter=keyMap.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<String, ?> item=(Map.Entry<String, ?>)iter.next();
            if(item.getKey().equalsIgnoreCase(orderId)){
                consumePurchaseString(item.getValue().toString());
                return;
            }
        }
        
        try {            
            JSONObject pendingJson=new JSONObject();
            pendingJson.put("status","empty");
            pendingJson.put("data","{}");
            MOMExtInterface.getInstance().retriveQuery("store.payment",pendingJson);
        } catch (JSONException ex) {
        }
        
        return;
    }
    public boolean checkPurchases(String productId) {
        // Returns true if any saved line holds this product id; buyProduct uses this to refuse a
        // new purchase while one is still unsettled.
        boolean ret = false;
        SharedPreferences prefs = _activity.getSharedPreferences(mStorePendingKey,Context.MODE_PRIVATE);
        Map<String, ?> keyMap=prefs.getAll();
        
        Iterator iter=keyMap.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<String, ?> item=(Map.Entry<String, ?>)iter.next();
            Purchase p = new Purchase(item.getValue().toString());
            
            if(productId.equalsIgnoreCase(p.productId)) {
                ret = true;
                break;
            }
        }
        
        return ret;
    }    
    
    @Override
    public void queryPurchases(OnPurchases onPurchases) {
        JSONArray result = new JSONArray();
        SharedPreferences prefs = _activity.getSharedPreferences(mStorePendingKey,Context.MODE_PRIVATE);
        Map<String, ?> keyMap=prefs.getAll();
        
        Iterator iter=keyMap.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<String, ?> item=(Map.Entry<String, ?>)iter.next();
            Purchase p=new Purchase(item.getValue().toString());

            JSONObject obj = new JSONObject();
            try {
                obj.put("orderid", p.transid);
                obj.put("productid", p.productId);
                obj.put("user_id",getValidUserId(p.userId));
                obj.put("server_id",getValidServerId(p.serverId));
                
                result.put(obj);
            } catch (JSONException ex) {
            }
        }
        
        if(onPurchases!=null) {
            onPurchases.onComplete(result);
        }
    }
    
    public boolean consumePurchaseString(String productText) {
        Purchase p=new Purchase(productText);        
        
        // raw=true tells procPurchase not to save the line again, since it already came from the
        // preferences file.
        return procPurchase(p.transid,p.productId,p.receipt,p.attachment,p.userId,p.serverId,true);
    }
    
    /**
     * Resends each saved pending purchase; procPurchase removes the ones the server settles, so
     * only the others stay.
     */
    @Override
    public void flushProducts(){
        SharedPreferences prefs = _activity.getSharedPreferences(mStorePendingKey,Context.MODE_PRIVATE);

        // Each saved line is resent in turn, and procPurchase removes those the server settles.
        for(Object productText:prefs.getAll().values()){
            consumePurchaseString(productText.toString());
        }
    }
       
    public String getValidServerId(String serverId)
    {
        // Null, empty or whitespace-only ids fall back to the game settings value.
        if(serverId == null || serverId.trim().length() == 0) {
            return MOMLib.get("game.server_id");
        }
        return serverId;
    }
    public String getValidUserId(String userId)
    {
        if(userId == null || userId.trim().length() == 0) {
            return MOMLib.get("game.userid");
        }
        return userId;
    }
    
    public String getUID() {
        // ANDROID_ID followed by the 32 hex characters of a random UUID without dashes, so each
        // payment request gets a new tid.
        String androidId = Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return androidId + uuid;
    }    

    public void buyCancelMessage(String productId, String err_msg) {
        JSONObject retObject = new JSONObject();
        try {
            retObject.put("productid",productId);
            retObject.put("user_id",getValidUserId(null));
            retObject.put("server_id",getValidServerId(null));
            
            // A null message reports a cancel; any other message reports "failed" with that
            // message. Both use the default user and server ids.
            if(err_msg == null) {
                retObject.put("status", "calcel");
            } else {
                retObject.put("status", "failed");
                retObject.put("error_msg", err_msg);
            }
        } catch (JSONException ex) {
        }
        MOMExtInterface.getInstance().retriveQuery("store.payment",retObject);
    }    
    
    @Override
    public int buyProduct(final String productId, final JSONObject attachment){
        // A product that still has an unsettled saved line is refused before any request is sent.
        if(checkPurchases(productId)) {
            buyCancelMessage(productId, "sk_item_already_owned");
            return -1;
        }
        
        String tid = getUID();
        String query = "appid=" + MOMLib.get("tstore.appid","YOUR_TSTORE_APP_ID") + "&product_id=" + productId + "&tid=" + tid;
        Bundle data = mIntf.sendPaymentRequest(query, new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {
                try {
                    JSONObject res = new JSONObject(data.getContentToString()).getJSONObject("result");
                    // raw=false makes procPurchase save the result before posting it, so the
                    // purchase is kept if the server gives no answer.
                    procPurchase(res.getString("txid"), productId, res.getString("receipt"), attachment, getValidUserId(null), getValidServerId(null),false);
                    Log.d("TSTORE", data.getContentToString());
                } catch (JSONException e) {
                    Log.d("TSTORE", "Invalid JSON : " + data.getContentToString());
                    // A reply without the expected result fields is reported to the game as a
                    // cancel.
                    buyCancelMessage(productId, null);
                }
            }

            @Override
            public void onError(String reqid, String errcode, String errmsg) {
                Log.d("TSTORE", "error:" + reqid + ":" + errcode + ":" + errmsg);
                buyCancelMessage(productId, null);
            }
        });
        
        // A missing req.rescode defaults to -1, so both a missing and a negative code count as a
        // request that did not start.
        if(data.getInt("req.rescode", -1) < 0) {
            buyCancelMessage(productId, "sk_unknown");
            return -1;
        }
        
        Log.d("TSTORE",data.toString());
        
        return 0;
    }
    
    /**
     * Posts the purchase and returns true when the server settled it either way (accepted or
     * rejected), removing the saved line; returns false when the answer lacked success or JSON
     * handling failed, leaving the line for a later resend.
     */
    public boolean procPurchase(String transid,String productId,String receipt,JSONObject attachment,String userId,String serverId,boolean raw) {
        boolean ret=false;
        
        try {
            // Saving happens before the post, so a failure after this point leaves the line in the
            // preferences file.
            if(!raw){
                add_pending_info(transid, productId, receipt, attachment.toString(), userId, serverId);
            }
            JSONObject sjson = new JSONObject();
            sjson.put("market","tstore");
            // Only the country part of the default locale is sent, e.g. "KR".
            sjson.put("locale",Locale.getDefault().getCountry());
            
            sjson.put("user_id",getValidUserId(userId));
            sjson.put("server_id",getValidServerId(serverId));
            sjson.put("productid",productId);    
            sjson.putOpt("attachment", attachment);
            
            sjson.put("transid",transid);
            sjson.put("receipt",receipt);
            sjson.put("signature","");    
            sjson.put("signed_data","");        

            String postResult = MOMLib.requestSyncPost("payment",sjson.toString());
            JSONObject responseObject=new JSONObject(postResult);
            
            // A missing or false success flag means no settled answer, so the saved line is kept.
            if(responseObject.optBoolean("success",false)){
                if(responseObject.optJSONObject("result").optBoolean("result",false)){
                    remove_pending_info(transid);
                    ret=true;

                    JSONObject successJson=new JSONObject();
                    successJson.put("productid",productId);
                    successJson.put("user_id",getValidUserId(userId));
                    successJson.put("server_id",getValidServerId(serverId));
                    successJson.put("status", "success");
                    // The server's result object is passed on as a string.
                    successJson.put("data", responseObject.getString("result"));
                    Double price=mProductPrices.get(productId);
                    if(price != null) {
                        successJson.put("currency","KRW");
                        successJson.put("price",price.toString());
                    }
                    MOMExtInterface.getInstance().retriveQuery("store.payment",successJson);                    
                    if(price != null) {
                        MOMEventLogger.getInstance().sendPurchase(price.toString(),"KRW");
                    }
                }else{
                    // A rejected purchase is still removed and counts as settled, so it is not
                    // resent again.
                    remove_pending_info(transid);
                    JSONObject successJson=new JSONObject();
                    successJson.put("productid",productId);
                    successJson.put("user_id",getValidUserId(userId));
                    successJson.put("server_id",getValidServerId(serverId));
                    successJson.put("status", "false");
                    successJson.put("data", "{}");
                    MOMExtInterface.getInstance().retriveQuery("store.payment",successJson);
                    ret=true;
                }
            }else{
                // 결과 미수신 보류
                JSONObject pendingJson=new JSONObject();
                // The pending message carries only the product id, without user or server ids.
                pendingJson.put("productid",productId);
                pendingJson.put("status", "pending");
                pendingJson.put("data", "{}");
                MOMExtInterface.getInstance().retriveQuery("store.payment",pendingJson);
            }
        } catch (JSONException ex) {
            Log.d("JSON",ex.getMessage());
            // The saved line, if any, stays after this error, and the game is told the purchase
            // was cancelled.
            buyCancelMessage(productId, null);
        }
        
        return ret;
    }
    
    /**
     * One saved purchase as six pipe-separated fields, e.g. "T1|P1|R1|{}|u1|s1"; toString writes
     * that format and the one-string constructor reads it back in the same order.
     */
    public class Purchase {
        public String transid;
        public String productId;
        public String receipt;
        public JSONObject attachment;
        public String userId;
        public String serverId;
        
        /**
         * Every field starts empty, so fields missing from a short saved line stay empty rather
         * than null.
         */
        Purchase(){
            transid="";
            productId="";
            receipt="";
            attachment=new JSONObject();
            userId="";
            serverId="";
        }
        
        Purchase(String purchaseText){
            this();
            // split drops trailing empty strings, so "T1|P1|R1|{}||" gives four elements and
            // userId and serverId keep their empty defaults.
            String[] array=purchaseText.split("\\|");
            
            try{transid=array[0];}catch(Exception e){}
            try{productId=array[1];}catch(Exception e){}
            try{receipt=array[2];}catch(Exception e){}
            try{attachment=new JSONObject(array[3]);}catch(JSONException e){attachment=new JSONObject();}
            try{userId=array[4];}catch(Exception e){}
            try{serverId=array[5];}catch(Exception e){}
        }
        
        /**
         * An attachment string that is not valid JSON becomes an empty object.
         */
        Purchase(String transid,String productId,String receipt,String attachment,String userId,String serverId){
            this.transid=transid;
            this.productId=productId;
            this.receipt=receipt;
            try{this.attachment=new JSONObject(attachment);}catch(JSONException e){this.attachment=new JSONObject();}
            this.userId=userId;
            this.serverId=serverId;
        }
        
        public String toString(){
            return transid+"|"+productId+"|"+receipt+"|"+attachment.toString()+"|"+userId+"|"+serverId;
        }
    }
    
    void add_pending_info(String transid,String productId,String receipt,String attachment,String userId,String serverId) {
        SharedPreferences prefs = _activity.getSharedPreferences(mStorePendingKey,Context.MODE_PRIVATE);        
        SharedPreferences.Editor editor = prefs.edit();
        // The transaction id is the key, so saving the same id again overwrites the earlier line.
        editor.putString(transid,new Purchase(transid,productId,receipt,attachment,userId,serverId).toString()); 
        editor.commit();
        editor.apply();
    }
    
    void remove_pending_info(String orderId) {
        
        SharedPreferences prefs = _activity.getSharedPreferences(mStorePendingKey,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing an id with no saved line leaves the file unchanged.
        editor.remove(orderId);
        editor.commit();
        editor.apply();
    }
}
