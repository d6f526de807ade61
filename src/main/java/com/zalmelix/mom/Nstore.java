/*
 * Connects the game to an in-app payment store through NIAPHelper: it fetches product prices,
 * starts payments and settles purchases. startSetup must run first, because it creates the helper
 * and the price map that the other methods use. Product lookups fill mProductPrices in batches.
 * buyProduct, consumePurchase and flushProducts all pass purchases to purchaseFinished, which
 * verifies each one with the game server over a blocking POST before consuming it. Results go back
 * to the game as JSON through the "store.payment" query, with user and server ids taken from the
 * purchase payload or from MOMLib settings.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.naver.android.appstore.iap.InvalidProduct;
import com.naver.android.appstore.iap.NIAPHelper;
import com.naver.android.appstore.iap.NIAPHelperErrorType;
import com.naver.android.appstore.iap.Product;
import com.naver.android.appstore.iap.Purchase;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nstore implements MarketIntf
{
    /// Callback for one batch of product details.
    interface OnProductsResult
    {
        /**
         * Called once for each valid product with its JSON row. The batch's OnFinish follows the
         * items, and also runs on failure, so callers can count finished batches.
         */
        void OnItem(JSONObject item);

        void OnFinish();
    }

    /**
     * Created lazily by getInstance; every call after the first returns the same object.
     */
    private static Nstore _instance = null;

    /**
     * GetInstance function.
     * @return Nstore class
     */
    public static Nstore getInstance()
    {
        if (_instance == null)
            _instance = new Nstore();
        return _instance;
    }

    /**
     * Static, so callbacks and getUID reach the activity passed to the most recent startSetup.
     */
    private static Activity _activity = null;

    private IapPlugin mIntf;

    private NIAPHelper mNHelper;

    private static final String BASE64_PUBLIC_KEY = "YOUR_NSTORE_PUBLIC_KEY";


    /**
     * Maps a product code to its sell price in KRW. getRequestProducts fills it, each
     * requestProducts empties it, and purchaseFinished reads it to add a price to success reports.
     */
    private HashMap<String, Double> mProductPrices;


    @Override
    public void finalize()
    {
        // Releases the helper; this relies on startSetup having created it.
        mNHelper.terminate();
    }


    public boolean test()
    {
        // With a null list, requestProducts only clears the cached prices and returns.
        requestProducts(null, null);
        return true;
    }

    @Override
    /**
     * Initialize for Nstore
     * @param act : Activity
     */
    public void startSetup(Activity act)
    {
        _activity = act;
        mProductPrices = new HashMap<String, Double>();

        // The store key comes from the adt.nstore.public setting, and falls back to the constant
        // when that setting is unset.
        String storePublicKey = MOMLib.get("adt.nstore.public", BASE64_PUBLIC_KEY);

        mNHelper = new NIAPHelper(act, storePublicKey);
        mNHelper.initialize(new NIAPHelper.OnInitializeFinishedListener() {
            // 명시적으로 인앱결제를 초기화한다.
            @Override
            public void onSuccess() {
                Log.d("NSTORE", "initialize가 완료되었습니다.");
            }

            @Override
            public void onFail(NIAPHelperErrorType errorType) {
                Log.e("NSTORE", "initialize가 실패하였습니다.");
                // Only this error type asks the user to install or update the store app; other
                // failures are just logged.
                if(errorType == NIAPHelperErrorType.NEED_INSTALL_OR_UPDATE_APPSTORE) {
                    mNHelper.updateOrInstallAppstore(_activity);
                }
            }
        });
    }

    @Override
    /**
     * Activity's result call back method.
     * @param requestCode : Request code
     * @param resultCode : result code
     * @param data : result data
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Passes results from store activities, such as the payment screen, to the helper and
        // returns whether the helper handled them.
        return mNHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void buyCancelMessage(String productId) {
        // Reports a purchase that did not complete, using fallback user and server ids from MOMLib
        // settings.
        JSONObject ret_object = new JSONObject();

        try {
            ret_object.put("productid", productId);
            ret_object.put("user_id", getValidUserId(null));
            ret_object.put("server_id", getValidServerId(null));
            ret_object.put("status", "calcel");
        } catch (JSONException e) {
        }

        MOMExtInterface.getInstance().retriveQuery("store.payment", ret_object);
    }


    /**
     * Get products.
     * @param productCodes
     * @param onProducts
     */
    public void getRequestProducts(ArrayList<String> productCodes, final OnProductsResult onProducts)
    {
        // Fetches details for one batch of codes; invalid codes are only logged.
        mNHelper.getProductDetailsAsync(productCodes, new NIAPHelper.GetProductDetailsListener() {
            @Override
            public void onSuccess(List<Product> validProducts, List<InvalidProduct> invalidProducts) {
                Log.d("NSTORE", "상품 정보를 가져오는 데 성공하였습니다.");
                Log.d("NSTORE", "valid products : " + validProducts);
                Log.d("NSTORE", "invalid products : " + invalidProducts);
                try {
                    for(Product product : validProducts) {
                        JSONObject item = new JSONObject();

                        int price = product.getSellPrice();
                        String productid = product.getProductCode();
                        item.put("productid", product.getProductCode());
                        item.put("title", product.getProductName());
                        // price is formatted with the default locale's grouping separator, so
                        // 12000 becomes "12,000" where that separator is a comma; amount keeps the
                        // raw integer.
                        item.put("price", String.format("%,d", price));
                        item.put("currency", "KRW");
                        item.put("amount", price);
                        item.put("desc", "");
                        // Cached so purchaseFinished can report what this product cost.
                        mProductPrices.put(productid, (double) price);

                        onProducts.OnItem(item);
                    }
                } catch (JSONException e) {
                    Log.d("Nstore", "getProductDetailsAsync error");
                }
                // OnFinish still runs after a JSON error, so the batch still counts as done.
                if(onProducts != null)
                    onProducts.OnFinish();

            }

            @Override
            public void onFail(NIAPHelperErrorType errorType) {
                Log.e("NSTORE", "상품 정보 Error: " + errorType.getErrorDetails());
                if(onProducts != null)
                    onProducts.OnFinish();
            }
        });
    }


    @Override
    /**
     * Request products.
     * @param jProductList : json Array params
     */
    public void requestProducts(JSONArray jProductList, final OnProducts onProducts)
    {
        // Old prices are cleared before the list is checked, so a null list leaves the cache
        // empty.
        mProductPrices.clear();
        ArrayList<ArrayList<String>> productCodesList = new ArrayList<ArrayList<String>>();


        if (jProductList == null)
            return;


        ArrayList<String> productCodes = new ArrayList<String>();

        for (int i = 0; i < jProductList.length(); i++) {
            try {
                String product_id = jProductList.getString(i);

                // Only codes of exactly ten characters that begin with 100 are queried; all others
                // are dropped without a message.
                if (product_id != null && product_id.length() == 10
                        && product_id.startsWith("100")) {
                    productCodes.add(product_id);
                    // A batch is closed once it holds eight codes. For example, 19 valid codes
                    // give batches of 8, 8 and 3, and the last of these is added after the loop.
                    if (productCodes.size() > 7) {
                        productCodesList.add(productCodes);
                        productCodes = new ArrayList<String>();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 마지막 남은거가 모두 합쳐지지 않는 부분을 처리한다
        if (productCodes.size() > 0)
            productCodesList.add(productCodes);

        final JSONArray resultArray = new JSONArray();
        // Counts finished batches. Its size is compared with the number of batches, so onComplete
        // fires once, after the last batch reports, with the items from all batches.
        final ArrayList<String> res = new ArrayList<String>();
        for (int i = 0; i < productCodesList.size(); i++) {
            getRequestProducts(productCodesList.get(i), new OnProductsResult() {
                @Override
                public void OnItem(JSONObject item) {
                    resultArray.put(item);
                }

                @Override
                public void OnFinish() {
                    // The lock makes the add and the size comparison one step, even if batch
                    // callbacks arrive at the same time.
                    synchronized (res) {
                        res.add("0");
                        if (res.size() == productCodesList.size()) {
                            if (onProducts != null) {
                                onProducts.onComplete(resultArray);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    /**
     * Consume purchase item.
     * @param orderid : order id
     */
    public void consumePurchase(final String orderid)
    {
        // Looks up unconsumed purchases and settles the one whose purchase token equals orderid,
        // ignoring case.
        mNHelper.getPurchasesAsync(new NIAPHelper.GetPurchasesListener() {
            @Override
            public void onSuccess(List<Purchase> purchaseList) {
                //내부 컨텐츠를 제공하는 작업을 한다.
                for (Purchase purchase : purchaseList) {
                    if (orderid != null)
                        if (orderid.equalsIgnoreCase(purchase.getPurchaseToken())) {
                            purchaseFinished(purchase);
                            // Stops at the first match, so the empty report below is skipped.
                            return;
                        }
                }
                // Reached when orderid is null or matches no purchase; the game then gets status
                // empty.
                try {
                    JSONObject pendingJson = new JSONObject();
                    pendingJson.put("status", "empty");
                    pendingJson.put("data", "{}");

                    MOMExtInterface.getInstance().retriveQuery("store.payment", pendingJson);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFail(NIAPHelperErrorType errorType) {
                //IAP에 이슈가 있는 상황이다.
                try {
                    // A failed lookup is reported the same way as a lookup that matched nothing.
                    JSONObject pendingJson = new JSONObject();
                    pendingJson.put("status", "empty");
                    pendingJson.put("data", "{}");

                    MOMExtInterface.getInstance().retriveQuery("store.payment", pendingJson);
                } catch (JSONException e) {
                }
            }
        });
    }

    @Override
    /**
     * Query purchase.
     * @param onPurchases
     */
    public void queryPurchases(final OnPurchases onPurchases)
    {
        final JSONArray result = new JSONArray();

        mNHelper.getPurchasesAsync(new NIAPHelper.GetPurchasesListener() {
            @Override
            public void onSuccess(List<Purchase> purchaseList) {
                for (int i = 0; i < purchaseList.size(); i++) {

                    String userId = null;
                    String serverId = null;

                    // The payload is expected as userId|serverId, as buyProduct builds it. If a
                    // part is missing, the array index throws, the exception is caught, and the
                    // value falls back to the MOMLib settings.
                    String attachmentTag = purchaseList.get(i).getDeveloperPayload();
                    if (attachmentTag == null) {
                        userId = getValidUserId(null);
                        serverId = getValidServerId(null);
                    } else {
                        String attach[] = attachmentTag.split("\\|");

                        try {
                            userId = getValidUserId(attach[0]);
                        } catch(Exception e) { userId = null; }

                        try {
                            serverId = getValidServerId(attach[1]);
                        } catch(Exception e) { serverId = null; }
                    }

                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("productid", purchaseList.get(i).getProductCode());
                        obj.put("orderid", purchaseList.get(i).getPurchaseToken() );
                        obj.put("user_id", getValidUserId(userId));
                        obj.put("server_id", getValidServerId(serverId));

                        // A row that hits a JSON error is skipped, and the rest of the list is
                        // still built.
                        result.put(obj);
                    } catch (JSONException e) {

                    }
                }
                if (onPurchases != null) {
                    onPurchases.onComplete(result);
                }
            }

            @Override
            public void onFail(NIAPHelperErrorType errorType) {
                // On failure the game still gets a callback, with an empty array.
                if(onPurchases != null) {
                    onPurchases.onComplete(result);
                }
            }
        });
    }



    @Override
    /**
     * Flush products.
     */
    public void flushProducts()
    {
        // Settles each pending purchase through purchaseFinished; nothing happens if the lookup
        // fails.
        mNHelper.getPurchasesAsync(new NIAPHelper.GetPurchasesListener() {
            @Override
            public void onSuccess(List<Purchase> purchaseList) {
                for(int i = 0; i < purchaseList.size(); i++) {
                    purchaseFinished(purchaseList.get(i));
                }
            }

            @Override
            public void onFail(NIAPHelperErrorType errorType) {

            }
        });

    }


    /**
     * Check server Id.
     * @param serverId : server id
     * @return serverId : server id
     */
    public String getValidServerId(String serverId)
    {
        // A null or blank value falls back to the game.server_id setting, so "  " returns the
        // configured id.
        if (serverId == null || (serverId.trim().length() == 0))
            return MOMLib.get("game.server_id");
        return serverId;
    }

    /**
     * Check user Id.
     * @param userId : user id
     * @return userId : user id
     */
    public String getValidUserId(String userId)
    {
        // Same fallback rule as for server ids, using the game.userid setting.
        if (userId == null || (userId.trim().length() == 0))
            return MOMLib.get("game.userid");
        return userId;
    }


    /**
     * 사용자의 단말을 구분하기 위해 사용자의 단말 구분값을 받아온다.
     */
    public String getUID() {
        // Joins the device's ANDROID_ID with a 32-character hex UUID that has no dashes, so the
        // value differs on every call.
        String androidId = Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String uuid = UUID.randomUUID().toString().replace("-","");

        return androidId + uuid;
    }

    @Override
    public int buyProduct(final String productId, JSONObject attachment)
    {
        getUID();

        Log.d("NSTORE", "구매요청정보: " + productId);


        // The payload format is userId|serverId, which purchaseFinished and queryPurchases read
        // back. User 42 on server 3 gives "42|3". Unset values leave empty sides, and these later
        // fall back to the settings.
        String developerPayload = MOMLib.get("game.userid", "") + "|" + MOMLib.get("game.server_id", "");

        mNHelper.requestPayment(_activity, productId, developerPayload, 100, new NIAPHelper.RequestPaymentListener() {
            @Override
            public void onSuccess(Purchase purchase) {
                // 결제가 성공하였습니다.
                Log.d("NSTORE", "구매 결과 정보: " + purchase);
                purchaseFinished(purchase);

            }

            @Override
            public void onFail(NIAPHelperErrorType errorType) {
                Log.e("NSTORE", "구매 시 Error 발생: " + errorType.getErrorDetails());
                buyCancelMessage(productId);
            }

            @Override
            public void onCancel() {
                // 결제가 취소되었습니다.
                Log.d("NSTORE", "결제가 취소되었습니다.");
                buyCancelMessage(productId);
            }
        });

        // Returns 0 right away; the payment result arrives later through the listener.
        return 0;
    }


    /**
     * 구매가 성공인 부분
     * @param purchase
     */
    private void purchaseFinished(Purchase purchase) {
        String userId = null;
        String serverId = null;
        JSONObject attachment = null;

        // Ids are recovered from the payload set in buyProduct, with MOMLib settings as the
        // fallback.
        String attachmentTag = purchase.getDeveloperPayload();
        if (attachmentTag == null) {
            userId = getValidUserId(null);
            serverId = getValidServerId(null);
        } else {
            String attach[] = attachmentTag.split("\\|");

            try {
                userId = getValidUserId(attach[0]);
            } catch(Exception e) { userId = null; }

            try {
                serverId = getValidServerId(attach[1]);
            } catch(Exception e) { serverId = null; }
        }

        try {
            JSONObject sjson = new JSONObject();

            sjson.put("market", "nstore");
            sjson.put("locale", Locale.getDefault().getCountry());
            sjson.put("user_id", getValidUserId(userId));
            sjson.put("server_id", getValidServerId(serverId));
            sjson.put("productid", purchase.getProductCode());
            sjson.putOpt("attachment", attachment);

            sjson.put("transid", purchase.getPurchaseToken());
            sjson.put("nonce", String.valueOf(purchase.getNonce()));

            sjson.put("payment_seq", purchase.getPaymentSeq());
            sjson.put("signature", "");		// todo receipt
            sjson.put("signed_data", "");		// todo json

            // Blocks the calling thread until the server answers, so each purchase is verified by
            // the server before it is consumed.
            String response = MOMLib.requestSyncPost("payment", sjson.toString());
            JSONObject responseObject = new JSONObject(response);

            // The purchase is consumed only when both success and result.result are true.
            // Otherwise the game gets pending and the purchase stays unconsumed, so flushProducts
            // or consumePurchase can settle it again.
            if (responseObject.optBoolean("success", false)) {
                JSONObject resultObject = responseObject.optJSONObject("result");

                if (resultObject.optBoolean("result", false)) {
                    // Consumption runs asynchronously; its outcome is only logged and does not
                    // change the report below.
                    mNHelper.consumeAsync(purchase, new NIAPHelper.ConsumeListener() {
                        @Override
                        public void onSuccess(Purchase purchase) {
                            Log.d("NSTORE", "consume success result : " + purchase);
                        }

                        @Override
                        public void onFail(NIAPHelperErrorType errorType) {
                            Log.e("NSTORE", "Error : " + errorType.getErrorDetails());
                        }
                    });

                    JSONObject successJson = new JSONObject();
                    successJson.put("productid", purchase.getProductCode());
                    successJson.put("user_id", getValidUserId(userId));
                    successJson.put("server_id", getValidServerId(serverId));
                    successJson.put("status", "success");

                    // A price exists only if requestProducts fetched this product since the last
                    // clear. Without it, the report leaves out currency and price, and no purchase
                    // event is sent.
                    Double price = mProductPrices.get(purchase.getProductCode());
                    if (price != null)
                    {
                        successJson.put("currency", "KRW");
                        successJson.put("price", price.toString());
                    }
                    // getString on the nested result object returns its JSON text.
                    successJson.put("data", responseObject.getString("result"));

                    MOMExtInterface.getInstance().retriveQuery("store.payment", successJson);

                    if (price != null)
                        MOMEventLogger.getInstance().sendPurchase(price.toString(), "KRW");
                } else {
                    JSONObject pendingJson = new JSONObject();
                    pendingJson.put("productid", purchase.getProductCode());
                    pendingJson.put("status", "pending");
                    pendingJson.put("data", "{}");

                    MOMExtInterface.getInstance().retriveQuery("store.payment", pendingJson);
                }

            } else {
                JSONObject pendingJson = new JSONObject();
                pendingJson.put("productid", purchase.getProductCode());
                pendingJson.put("status", "pending");
                pendingJson.put("data", "{}");

                MOMExtInterface.getInstance().retriveQuery("store.payment", pendingJson);
            }
        } catch (JSONException e) {
            // A server reply that is not JSON ends here with only a log entry, so no status
            // reaches the game.
            Log.d("JSON", e.getMessage());
            // Invalid data 예외처리.
        }
    }
}
