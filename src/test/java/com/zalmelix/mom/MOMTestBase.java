package com.zalmelix.mom;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStoreService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MOMActivity as the device would, with the Play Store's billing service registered for its
 * bind intent, and reads the engine stand-in's table. Settings and replies that a test reads are
 * cleared first, since the engine's table lives as long as the process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MOMTestBase {
    /**
     * Every key a test reads. The engine's table outlives each test, so these are blanked first.
     * awaitReply counts an empty value as no reply yet.
     */
    private static final String[] KEYS = { "adt.market", "adt.gplay.support", "adt.tapjoy.enable", "adt.tapjoy.sdkkey",
        "adt.fox.enable", "adt.mat.enable", "adt.use_expandsion_files", "adt.gcm.senderid", "app.protocol",
        "game.userid", "game.server_id", "reply.payment", "post.payment", "store.payment", "store.buyproduct",
        "store.purchases", "store.reqproducts", "social", "cmd", "touch", "notification.device_token",
        "app.open.url", "app.expansion.main", "tapjoy.requestPlacement" };

    protected ActivityController<MOMActivity> controller;
    protected MOMActivity activity;

    @Before
    public void resetHost() {
        for (String key : KEYS)
            MOMLib.set(key, "");
        // The billing service's static catalogue, owned items and accept flag carry across tests,
        // so they are reset too.
        PlayStoreService.products.clear();
        PlayStoreService.owned.clear();
        PlayStoreService.accept = false;
        // The action and package must be the ones the activity binds with, or Robolectric won't
        // hand it this binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName("com.android.vending", PlayStoreService.class.getName()),
            Robolectric.setupService(PlayStoreService.class).onBind(bind));
    }

    protected MOMActivity start() {
        // setup() drives the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(MOMActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** What the activity shows: the download screen or the engine's surface. */
    protected View content() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The engine's surface comes up at width x height, as the window would bring it. */
    protected static void surfaceUp(MOMGlSurfaceView view, int width, int height) {
        // The fake holder never fires its callbacks on its own. Each one gets created, then
        // changed, which is the order a window brings them.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceChanged(view.getHolder(), 0, width, height);
        }
    }

    protected static void surfaceDown(MOMGlSurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(view.getHolder());
    }

    /** The engine's command, then the reply it got under replyKey (null if none). */
    protected static JSONObject query(String cmd, String json, String replyKey) throws JSONException {
        MOMLib.externalQuery(cmd, json);
        // Anything the command queued on the main looper runs before the reply is read.
        idle();
        return reply(replyKey);
    }

    protected static JSONObject query(String cmd, String json) throws JSONException {
        // The reply is read under the command's own name.
        return query(cmd, json, cmd);
    }

    protected static JSONObject reply(String key) throws JSONException {
        String value = MOMLib.get(key, null);
        // Null when nothing is stored. Text that is not a JSON object throws JSONException.
        return value == null ? null : new JSONObject(value);
    }

    /** The reply under key, once one arrives from another thread (null if none comes). */
    protected static JSONObject awaitReply(String key) throws Exception {
        // Waits up to 200 × 10 ms = 2 s, idling each turn so main-looper work posted from another
        // thread can run.
        for (int i = 0; i < 200 && MOMLib.get(key, "").isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        return reply(key);
    }

    /** The next service started for serviceClass, passing over the others. */
    protected static Intent startedService(Class<?> serviceClass) {
        // Each call consumes started services. Intents for other classes are dropped and later
        // calls won't see them.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
