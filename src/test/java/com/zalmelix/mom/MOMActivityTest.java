/*
 * Tests that MOMActivity starts, answers the engine's product query from the billing service, runs
 * the engine on its GL surface while that surface exists, and forwards touches to the engine. Each
 * test calls start() from MOMTestBase, then drives the activity or its content view directly. It
 * reads what reached the engine back from MOMLib's key table. Replies to store.reqproducts carry
 * the request's _serial and one entry per requested product id, in request order.
 */
package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.EditText;

import com.android.vending.billing.PlayStoreService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MOMActivityTest extends MOMTestBase {
    @Test
    public void startsAndAnswersTheEnginesProductRequest() throws Exception {
        // Only gem10 is registered with the billing service; gem99 is requested below without a
        // matching entry.
        PlayStoreService.products.put("gem10", "{\"productId\":\"gem10\",\"title\":\"Gems\",\"price\":\"$1.99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"description\":\"Ten gems\"}");
        start();

        JSONObject reply = query("store.reqproducts", "{\"_serial\":\"7\",\"products\":[\"gem10\",\"gem99\"]}");

        assertTrue(reply.getBoolean("result"));
        assertEquals("7", reply.getString("_serial"));
        JSONArray products = reply.getJSONArray("products");
        assertEquals(2, products.length());
        JSONObject gem = products.getJSONObject(0);
        assertEquals("gem10", gem.getString("productid"));
        // The amount is price_amount_micros divided by one million: 1990000 / 1000000 = 1.99.
        assertEquals(1.99, gem.getDouble("amount"), 0.001);
        assertEquals("USD", gem.getString("currency"));
        // The unregistered gem99 still yields an entry, and the test expects its productid to be
        // android.test.purchased.
        assertEquals("android.test.purchased", products.getJSONObject(1).getString("productid"));
    }

    @Test
    public void theEngineSurfaceDrivesTheEngineWhileItLives() throws Exception {
        start();
        MOMGlSurfaceView view = (MOMGlSurfaceView) content();
        surfaceUp(view, 640, 480);
        assertNotNull(MOMLib.get("surfaceCreated"));
        // init is recorded as a string that begins with the surface's width and height, here "640
        // 480 ".
        assertTrue(MOMLib.get("init").startsWith("640 480 "));
        // step arrives asynchronously once the surface is up, so this polls for it: up to 100
        // checks, 10 ms apart, about one second in all.
        for (int i = 0; i < 100 && MOMLib.get("step") == null; i++)
            Thread.sleep(10);
        assertNotNull(MOMLib.get("step"));
        surfaceDown(view);
        assertNotNull(MOMLib.get("surfaceDestroyed"));
    }

    /**
     * Builds an event with the given action and number of pointers. Pointer i has id i, x = 10 ×
     * (i + 1) and y = 20, so the pointers sit at x 10, 20, 30.
     */
    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * (i + 1);
            coords[i].y = 20;
        }
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineAndThreeFingersOpenTheDebugConsole() throws Exception {
        start();
        MOMGlSurfaceView view = (MOMGlSurfaceView) content();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        assertEquals("0 1 0 1 10 20", MOMLib.get("touch"));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1));
        assertEquals("2 2 0 1 10 20", MOMLib.get("touch"));
        // The action carries pointer index 1 in its index bits. That pointer is at x = 10 × (1 +
        // 1) = 20, which gives the 20 and 20 at the end of the expected record.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        assertEquals("1 3 1 2 20 20", MOMLib.get("touch"));

        // A third pointer going down opens the debug console, an alert dialog with a text field.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3));
        AlertDialog console = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(console).getView()).setText("give gold 100");
        console.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed command is stored in MOMLib under cmd only after the main looper runs.
        idle();
        assertEquals("give gold 100", MOMLib.get("cmd"));
    }
}
