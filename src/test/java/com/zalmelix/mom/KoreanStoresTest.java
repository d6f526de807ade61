/*
 * Runs the same store queries against the two markets selected by adt.market, "nstore" and
 * "tstore", whose libraries keep static catalogues, purchases and payment flags that each test
 * sets. For nstore, a product list returns only catalogued ten-digit codes, with formatted prices
 * in KRW; payments end cancelled, pending or verified; and owned purchases use their token as the
 * order id and support consume and flush. For tstore, the whole catalogue is listed, a refused
 * request reports sk_unknown, and an unsettled purchase stays listed as pending and blocks another
 * buy of the same item until the payment server verifies it.
 */
package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.naver.android.appstore.iap.NIAPHelper;
import com.naver.android.appstore.iap.Product;
import com.naver.android.appstore.iap.Purchase;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class KoreanStoresTest extends MOMTestBase {
    private static final String VERIFIED = "{\"success\":true,\"result\":{\"result\":true}}";

    /**
     * The stores' state is static, so it is emptied before each test; every payment uses user u1
     * on server s1.
     */
    @Before
    public void emptyStores() {
        NIAPHelper.catalogue.clear();
        NIAPHelper.purchases.clear();
        NIAPHelper.paymentSucceeds = false;
        IapPlugin.catalogue.clear();
        IapPlugin.paymentSucceeds = false;
        IapPlugin.refuseRequests = false;
        MOMLib.set("game.userid", "u1");
        MOMLib.set("game.server_id", "s1");
    }

    /**
     * adt.market is set before start, since the store is chosen when the game starts.
     */
    private void startStore(String market) {
        MOMLib.set("adt.market", market);
        start();
    }

    @Test
    public void naverListsKnownTenDigitCodesAcrossBatchesInOneReply() throws Exception {
        NIAPHelper.catalogue.put("1000000001", new Product("1000000001", "Gems", 1200));
        NIAPHelper.catalogue.put("1000000009", new Product("1000000009", "Chest", 33000));
        startStore("nstore");
        // Asks for eleven ids: gem10, 2000000001 and 1000000001 to 1000000009.
        JSONArray asked = new JSONArray().put("gem10").put("2000000001");
        for (int i = 1; i <= 9; i++)
            asked.put("100000000" + i);

        JSONArray products = query("store.reqproducts", new JSONObject().put("products", asked).toString()).getJSONArray("products");

        // Only the two catalogued codes come back, in the order asked, within one reply.
        assertEquals(2, products.length());
        assertEquals("1000000001", products.getJSONObject(0).getString("productid"));
        // The price is grouped with the default locale's separators, for example "1,200" in an
        // English locale.
        assertEquals(String.format("%,d", 1200), products.getJSONObject(0).getString("price"));
        assertEquals("KRW", products.getJSONObject(0).getString("currency"));
        assertEquals("1000000009", products.getJSONObject(1).getString("productid"));
    }

    @Test
    public void naverPaymentsEndCancelledVerifiedOrPending() throws Exception {
        NIAPHelper.catalogue.put("1000000001", new Product("1000000001", "Gems", 1200));
        startStore("nstore");
        query("store.reqproducts", "{\"products\":[\"1000000001\"]}");

        // With paymentSucceeds false, the payment ends as "calcel".
        query("store.buyproduct", "{\"productid\":\"1000000001\"}");
        assertEquals("calcel", reply("store.payment").getString("status"));

        NIAPHelper.paymentSucceeds = true;
        query("store.buyproduct", "{\"productid\":\"1000000001\"}");
        assertEquals("pending", reply("store.payment").getString("status"));
        // The developer payload is built as "user|server" from game.userid and game.server_id.
        assertEquals("u1|s1", NIAPHelper.purchases.get(0).getDeveloperPayload());

        MOMLib.set("reply.payment", VERIFIED);
        query("store.buyproduct", "{\"productid\":\"1000000001\"}");
        JSONObject payment = reply("store.payment");
        assertEquals("success", payment.getString("status"));
        // The price is reported as a decimal number, 1200 becoming "1200.0".
        assertEquals("1200.0", payment.getString("price"));
        assertEquals("KRW", payment.getString("currency"));
        // After the verified third payment only one purchase is left.
        assertEquals(1, NIAPHelper.purchases.size());
    }

    @Test
    public void naverPurchasesConsumeAndFlush() throws Exception {
        NIAPHelper.purchases.add(new Purchase("1000000001", "tok1", "u8| ", 1));
        NIAPHelper.purchases.add(new Purchase("1000000002", "tok2", "u9|s9", 2));
        startStore("nstore");

        JSONArray purchases = query("store.purchases", "{}").getJSONArray("purchases");
        // The purchase token serves as the order id, and the blank server "u8| " falls back to s1.
        assertEquals("tok1", purchases.getJSONObject(0).getString("orderid"));
        assertEquals("u8", purchases.getJSONObject(0).getString("user_id"));
        assertEquals("s1", purchases.getJSONObject(0).getString("server_id"));
        assertEquals("s9", purchases.getJSONObject(1).getString("server_id"));

        query("store.consume", "{\"orderid\":\"tok404\"}");
        assertEquals("empty", reply("store.payment").getString("status"));
        MOMLib.set("reply.payment", VERIFIED);
        // TOK1 matches tok1 regardless of letter case; once verified, that purchase leaves and one
        // remains.
        query("store.consume", "{\"orderid\":\"TOK1\"}");
        assertEquals("success", reply("store.payment").getString("status"));
        assertEquals(1, NIAPHelper.purchases.size());

        // Flush verifies every remaining purchase and clears them all.
        query("store.flush", "{}");
        assertTrue(NIAPHelper.purchases.isEmpty());
    }

    @Test
    public void tstoreListsItsCatalogue() throws Exception {
        IapPlugin.addProduct("0910000001", "Gems", 1200);
        startStore("tstore");

        // An empty id list still returns the whole catalogue, with the price as the integer
        // amount.
        JSONArray products = query("store.reqproducts", "{\"products\":[]}").getJSONArray("products");

        assertEquals(1, products.length());
        assertEquals("0910000001", products.getJSONObject(0).getString("productid"));
        assertEquals(1200, products.getJSONObject(0).getInt("amount"));
    }

    @Test
    public void tstorePaymentsEndCancelledRefusedOrVerified() throws Exception {
        IapPlugin.addProduct("0910000001", "Gems", 1200);
        startStore("tstore");
        query("store.reqproducts", "{}");

        // With the payment not succeeding, the request still returns true and the payment ends as
        // "calcel".
        assertTrue(query("store.buyproduct", "{\"productid\":\"0910000001\",\"attachment\":{}}").getBoolean("result"));
        assertEquals("calcel", reply("store.payment").getString("status"));

        // A refused request makes the buy itself return false, and the payment reports sk_unknown.
        IapPlugin.refuseRequests = true;
        assertFalse(query("store.buyproduct", "{\"productid\":\"0910000001\",\"attachment\":{}}").getBoolean("result"));
        assertEquals("sk_unknown", reply("store.payment").getString("error_msg"));

        IapPlugin.refuseRequests = false;
        IapPlugin.paymentSucceeds = true;
        MOMLib.set("reply.payment", VERIFIED);
        query("store.buyproduct", "{\"productid\":\"0910000001\",\"attachment\":{}}");
        JSONObject payment = reply("store.payment");
        assertEquals("success", payment.getString("status"));
        assertEquals("1200.0", payment.getString("price"));
        // A verified purchase isn't left among the owned purchases.
        assertEquals(0, query("store.purchases", "{}").getJSONArray("purchases").length());
    }

    @Test
    public void tstoreKeepsAnUnsettledPurchasePendingUntilConsumedOrFlushed() throws Exception {
        // The product isn't catalogued here, yet the payment goes through and stays pending
        // because no server reply is set.
        IapPlugin.paymentSucceeds = true;
        startStore("tstore");

        query("store.buyproduct", "{\"productid\":\"0910000001\",\"attachment\":{}}");
        assertEquals("pending", reply("store.payment").getString("status"));
        JSONArray pending = query("store.purchases", "{}").getJSONArray("purchases");
        assertEquals(1, pending.length());
        assertEquals("0910000001", pending.getJSONObject(0).getString("productid"));

        // While the first purchase is unsettled, buying the same item again is refused with
        // sk_item_already_owned.
        assertFalse(query("store.buyproduct", "{\"productid\":\"0910000001\",\"attachment\":{}}").getBoolean("result"));
        assertEquals("sk_item_already_owned", reply("store.payment").getString("error_msg"));

        // Consume without a verifying reply leaves the purchase pending.
        query("store.consume", "{\"orderid\":\"" + pending.getJSONObject(0).getString("orderid") + "\"}");
        assertEquals("pending", reply("store.payment").getString("status"));

        MOMLib.set("reply.payment", VERIFIED);
        // With the reply set, flush verifies the pending purchase and the owned list becomes
        // empty.
        query("store.flush", "{}");
        assertEquals("success", reply("store.payment").getString("status"));
        assertEquals(0, query("store.purchases", "{}").getJSONArray("purchases").length());
    }
}
