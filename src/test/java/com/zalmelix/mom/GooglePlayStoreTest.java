/*
 * Drives Play Store billing end to end through the engine's store queries, with PlayStoreService's
 * static products, owned purchases and accept flag deciding how the store answers. A purchase is
 * launched by store.buyproduct, finished by replaying the purchase screen into the activity, and
 * its outcome is read from the store.payment reply. A purchase that the payment server reply
 * verifies is consumed; one without that reply stays owned and pending. Owned purchases carry a
 * "user|server" payload, a blank server falls back to the game's own, and consume and flush resend
 * owned purchases for verification.
 */
package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class GooglePlayStoreTest extends MOMTestBase {
    /**
     * Placed under reply.payment to make the payment server accept a purchase; without it,
     * purchases stay pending.
     */
    private static final String VERIFIED = "{\"success\":true,\"result\":{\"result\":true}}";

    /** Lists gem10, starts the game and asks the store for its products, as the engine does first. */
    private void startWithProducts() throws Exception {
        // 1990000 micros is 1.99 USD, which the payment reports as "$1.99" with currency "USD".
        PlayStoreService.products.put("gem10", "{\"productId\":\"gem10\",\"title\":\"Gems\",\"price\":\"$1.99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"description\":\"\"}");
        // These become the user_id and server_id on each payment, and the fallback for a purchase
        // with a blank server.
        MOMLib.set("game.userid", "u1");
        MOMLib.set("game.server_id", "s1");
        start();
        query("store.reqproducts", "{\"products\":[\"gem10\"]}");
    }

    /** The purchase screen ends as the store stand-in decided, and its result reaches the activity. */
    private void finishPurchaseScreen() throws Exception {
        // Fires the intent sender the helper launched and takes the screen it started.
        // RESPONSE_CODE 0 maps to RESULT_OK; any other value, including a missing one (default 1),
        // maps to RESULT_CANCELED. The result then goes through the activity's onActivityResult.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        int result = screen.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(activity).callOnActivityResult(request.requestCode, result, screen);
        idle();
    }

    @Test
    public void aProductTheLastListDidNotNameCannotBeBought() throws Exception {
        startWithProducts();
        // gem99 wasn't in the last product list, so the buy is refused with error code -1 before
        // any screen opens.
        JSONObject reply = query("store.buyproduct", "{\"productid\":\"gem99\"}");
        assertFalse(reply.getBoolean("result"));
        assertEquals(-1, reply.getInt("error_code"));
    }

    @Test
    public void aCancelledPurchaseScreenIsReportedAsCancelled() throws Exception {
        startWithProducts();
        // true only means the screen opened; the cancel arrives later as the "calcel" payment
        // status.
        assertTrue(query("store.buyproduct", "{\"productid\":\"gem10\"}").getBoolean("result"));
        finishPurchaseScreen();

        JSONObject payment = reply("store.payment");
        assertEquals("calcel", payment.getString("status"));
        assertEquals("gem10", payment.getString("productid"));
        assertEquals("u1", payment.getString("user_id"));
        assertEquals("s1", payment.getString("server_id"));
    }

    @Test
    public void aPaidPurchaseIsConsumedOnceTheServerVerifiesIt() throws Exception {
        startWithProducts();
        MOMLib.set("reply.payment", VERIFIED);
        // Makes the purchase screen answer with success.
        PlayStoreService.accept = true;
        query("store.buyproduct", "{\"productid\":\"gem10\"}");
        finishPurchaseScreen();

        JSONObject payment = reply("store.payment");
        assertEquals("success", payment.getString("status"));
        assertEquals("USD", payment.getString("currency"));
        assertEquals("$1.99", payment.getString("price"));
        // The body sent to the payment server carries the same user and server ids.
        JSONObject posted = new JSONObject(MOMLib.get("post.payment"));
        assertEquals("u1", posted.getString("user_id"));
        assertEquals("s1", posted.getString("server_id"));
        assertTrue(PlayStoreService.owned.isEmpty());
    }

    @Test
    public void anUnverifiedPurchaseStaysOwnedAndPending() throws Exception {
        startWithProducts();
        // No reply.payment is set, so verification fails: the status is pending and the purchase
        // stays owned.
        PlayStoreService.accept = true;
        query("store.buyproduct", "{\"productid\":\"gem10\"}");
        finishPurchaseScreen();

        assertEquals("pending", reply("store.payment").getString("status"));
        assertEquals(1, PlayStoreService.owned.size());
    }

    @Test
    public void ownedPurchasesCarryTheirUserAndServerFallingBackToTheGames() throws Exception {
        // The payload is "user|server". The second purchase's blank server, "u8| ", falls back to
        // s1 below while keeping its user u8.
        String orderId = new JSONObject(PlayStoreService.addPurchase("gem10", "u7|s7")).getString("orderId");
        PlayStoreService.addPurchase("gem20", "u8| ");
        startWithProducts();

        JSONArray purchases = query("store.purchases", "{}").getJSONArray("purchases");

        assertEquals(2, purchases.length());
        assertEquals("gem10", purchases.getJSONObject(0).getString("productid"));
        assertEquals(orderId, purchases.getJSONObject(0).getString("orderid"));
        assertEquals("s7", purchases.getJSONObject(0).getString("server_id"));
        assertEquals("u8", purchases.getJSONObject(1).getString("user_id"));
        assertEquals("s1", purchases.getJSONObject(1).getString("server_id"));
    }

    @Test
    public void consumeResendsTheMatchingPurchaseAndAnswersEmptyForAnother() throws Exception {
        String orderId = new JSONObject(PlayStoreService.addPurchase("gem10", "u1|s1")).getString("orderId");
        startWithProducts();
        MOMLib.set("reply.payment", VERIFIED);

        // An order id that matches no owned purchase gives the status "empty".
        query("store.consume", "{\"orderid\":\"order.404\"}");
        assertEquals("empty", reply("store.payment").getString("status"));

        // The upper-cased order id still matches, so the comparison ignores letter case.
        assertTrue(query("store.consume", "{\"orderid\":\"" + orderId.toUpperCase() + "\"}").getBoolean("result"));
        assertEquals("success", reply("store.payment").getString("status"));
        assertTrue(PlayStoreService.owned.isEmpty());
    }

    @Test
    public void flushResendsEveryOwnedPurchase() throws Exception {
        PlayStoreService.addPurchase("gem10", "u1|s1");
        startWithProducts();
        MOMLib.set("reply.payment", VERIFIED);

        assertTrue(query("store.flush", "{}").getBoolean("result"));

        assertEquals("success", reply("store.payment").getString("status"));
        assertTrue(PlayStoreService.owned.isEmpty());
    }

    @Test
    public void withoutPlaySupportTheEmptyStoreSellsNothing() throws Exception {
        PlayStoreService.addPurchase("gem10", "u1|s1");
        // With Play support off, nothing is listed or owned even though a purchase exists, and a
        // buy returns true but ends as "calcel".
        MOMLib.set("adt.gplay.support", "false");
        start();

        assertEquals(0, query("store.reqproducts", "{\"products\":[\"gem10\"]}").getJSONArray("products").length());
        assertEquals(0, query("store.purchases", "{}").getJSONArray("purchases").length());
        assertTrue(query("store.buyproduct", "{\"productid\":\"gem10\"}").getBoolean("result"));
        assertEquals("calcel", reply("store.payment").getString("status"));
    }
}
