package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.InstallReferrerReceiver;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.List;

import jp.appAdForce.android.AdManager;

import org.json.JSONObject;
import org.junit.Test;

public class TrackersTest extends MOMTestBase {
    /**
     * Gives null for an empty list, so the assertEquals fails with a message instead of get(-1)
     * throwing.
     */
    private static String last(List<String> calls) {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /**
     * Both the flag and the SDK key must be set before start(), so they are in place when the
     * activity comes up.
     */
    private void startWithTapjoy() {
        MOMLib.set("adt.tapjoy.enable", "true");
        MOMLib.set("adt.tapjoy.sdkkey", "sdk-key");
        start();
    }

    @Test
    public void fiveRocksTagsReachTapjoyByDelimiter() throws Exception {
        startWithTapjoy();
        // The delimiter picks the Tapjoy call: 103 gives trackEvent, 202 gives trackPurchase and
        // 302 gives setUserLevel, with the JSON fields passed in the order the asserts show.
        query("social", "{\"method\":\"5rocks\",\"Tag\":\"TrackEvent\",\"delimiter\":\"103\",\"category\":\"c\",\"name\":\"n\",\"value\":7}", "none");
        assertEquals("trackEvent [c, n, 7]", last(Tapjoy.calls));
        query("social", "{\"method\":\"5rocks\",\"Tag\":\"TrackPurchase\",\"delimiter\":\"202\",\"productId\":\"gem\",\"code\":\"USD\",\"price\":1.5,\"campaignid\":\"k\"}", "none");
        assertEquals("trackPurchase [gem, USD, 1.5, k]", last(Tapjoy.calls));
        query("social", "{\"method\":\"5rocks\",\"Tag\":\"Set\",\"delimiter\":\"302\",\"userlevel\":12}", "none");
        assertEquals("setUserLevel [12]", last(Tapjoy.calls));

        // Size taken before two queries that must record nothing: delimiter 109 with only a name,
        // and 101 once Tapjoy is switched off.
        int calls = Tapjoy.calls.size();
        query("social", "{\"method\":\"5rocks\",\"Tag\":\"TrackEvent\",\"delimiter\":\"109\",\"name\":\"n\"}", "none");
        MOMLib.set("adt.tapjoy.enable", "false");
        query("social", "{\"method\":\"5rocks\",\"Tag\":\"TrackEvent\",\"delimiter\":\"101\",\"name\":\"n\"}", "none");
        assertEquals(calls, Tapjoy.calls.size());
    }

    @Test
    public void aPlacementClosesWhenConnectedAndFailsWhenNot() throws Exception {
        startWithTapjoy();
        // With Tapjoy started, a placement answers result true and state close, and the reply
        // carries the request's _serial back.
        JSONObject reply = query("tapjoy.requestPlacement", "{\"name\":\"offers\",\"_serial\":\"9\"}");
        assertTrue(reply.getBoolean("result"));
        assertEquals("close", reply.getString("state"));
        assertEquals("9", reply.getString("_serial"));

        // A second placement asked for before the first answers: each answer keeps its own serial.
        MOMLib.externalQuery("tapjoy.requestPlacement", "{\"name\":\"offers\",\"_serial\":\"10\"}");
        MOMLib.externalQuery("tapjoy.requestPlacement", "{\"name\":\"video\",\"_serial\":\"11\"}");
        // runOneTask runs only the first queued main-looper task, so the first reply can be read
        // before the second request is answered.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("10", reply("tapjoy.requestPlacement").getString("_serial"));
        idle();
        assertEquals("11", reply("tapjoy.requestPlacement").getString("_serial"));

        // After this connect with an empty key, the next placement answers result false and state
        // failed.
        Tapjoy.connect(activity, "", null, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
            }

            @Override
            public void onConnectFailure() {
            }
        });
        reply = query("tapjoy.requestPlacement", "{\"name\":\"offers\"}");
        assertFalse(reply.getBoolean("result"));
        assertEquals("failed", reply.getString("state"));
    }

    @Test
    public void foxSendsItsConversionOnceAndTheGamesEvents() throws Exception {
        MOMLib.set("adt.fox.enable", "true");
        start();
        // The conversion goes out with the default argument and the session starts at launch;
        // pausing and resuming must not send a second sendStartSession, which the count of 1
        // checks.
        assertTrue(AdManager.calls.contains("sendConversion [default]"));
        assertTrue(AdManager.calls.contains("sendStartSession []"));
        controller.pause().resume();
        assertEquals(1, AdManager.calls.stream().filter(c -> c.startsWith("sendStartSession")).count());

        // Fox events pass eventname, action, label and value in that order; a send tag becomes
        // sendLtvConversion with the id and an empty map.
        query("social", "{\"method\":\"Fox\",\"Tag\":\"TrackEvent\",\"eventname\":\"stage\",\"action\":\"clear\",\"label\":\"1-1\",\"value\":3}", "none");
        assertEquals("sendEvent [stage, clear, 1-1, 3]", last(AdManager.calls));
        query("social", "{\"method\":\"Fox\",\"Tag\":\"send\",\"sendId\":42}", "none");
        assertEquals("sendLtvConversion [42, {}]", last(AdManager.calls));

        int calls = AdManager.calls.size();
        // An empty enable value counts as off, like false for Tapjoy, so the repeated send adds no
        // call.
        MOMLib.set("adt.fox.enable", "");
        query("social", "{\"method\":\"Fox\",\"Tag\":\"send\",\"sendId\":42}", "none");
        assertEquals(calls, AdManager.calls.size());
    }

    @Test
    public void mobileAppTrackerMeasuresSessionsAndEvents() throws Exception {
        MOMLib.set("adt.mat.enable", "true");
        start();
        List<String> calls = MobileAppTracker.getInstance().calls;
        // Polls for setAndroidId for up to 100 × 10 ms = 1 s, since it may arrive after start()
        // returns.
        for (int i = 0; i < 100 && !calls.toString().contains("setAndroidId"); i++)
            Thread.sleep(10);
        assertTrue(calls.toString().contains("setAndroidId"));
        assertTrue(calls.contains("measureSession []"));

        // An eventlog event with a value reaches measureAction under its name; the same event
        // without a value records nothing, as the unchanged size shows.
        query("eventlog", "{\"method\":\"event\",\"name\":\"tutorial\",\"value\":\"1\"}", "none");
        assertEquals("measureAction [tutorial]", last(calls));
        int count = calls.size();
        query("eventlog", "{\"method\":\"event\",\"name\":\"tutorial\"}", "none");
        assertEquals(count, calls.size());
    }

    @Test
    public void chartboostShowsAnInterstitial() throws Exception {
        MOMLib.set("adt.chartboost.appid", "cb-app");
        start();
        // An interstitial request with empty JSON shows at the Default location, using the app id
        // from adt.chartboost.appid.
        query("cb.showInterstitial", "{}", "none");
        assertEquals("cb-app", Chartboost.appId);
        assertEquals("Default", last(Chartboost.shown));
    }

    @Test
    public void theInstallReferrerReachesTapjoyAndStoresTheCpqToken() throws Exception {
        start();
        // The preferences file is read directly to see what the referrer handling stored.
        SharedPreferences cpq = activity.getSharedPreferences("nxplayrock", Context.MODE_PRIVATE);
        // A referrer without a token still reaches Tapjoy but stores no cpq_token; with token=T42
        // it stores T42 and sets the type to INSTALL_START.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        idle();
        assertEquals("utm_source=ad", InstallReferrerReceiver.referrer);
        assertNull(cpq.getString("cpq_token", null));

        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad&token=T42"));
        idle();
        assertEquals("T42", cpq.getString("cpq_token", null));
        assertEquals("INSTALL_START", cpq.getString("cpq_type", null));
    }
}
