package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.games.Games;
import com.zalmelix.utils.PackageUtil;
import com.zalmelix.utils.WebNotifier;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SocialTest extends MOMTestBase {
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    private static EditText answer(String text) {
        AlertDialog dialog = latestAlert();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return input;
    }

    @Test
    public void facebookLoginOpensItsLoginScreenAndACancelComesBack() throws Exception {
        start();
        assertTrue(query("social", "{\"method\":\"status\",\"network\":\"facebook\",\"_serial\":\"1\"}").getBoolean("result"));

        query("social", "{\"method\":\"login\",\"network\":\"facebook\",\"perm\":[\"email\"],\"_serial\":\"2\"}");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());

        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        idle();
        JSONObject reply = reply("social");
        assertFalse(reply.getBoolean("result"));
        assertTrue(reply.getBoolean("cancel"));
        assertEquals("2", reply.getString("_serial"));

        assertTrue(query("social", "{\"method\":\"logout\",\"network\":\"facebook\",\"_serial\":\"3\"}").getBoolean("result"));
    }

    @Test
    public void anotherNetworkIsAGuestLogin() throws Exception {
        start();
        JSONObject reply = query("social", "{\"method\":\"login\",\"network\":\"line\",\"_serial\":\"4\"}");
        assertFalse(reply.getBoolean("result"));
        assertEquals("guest", reply.getString("error_desc"));
    }

    @Test
    public void inviteWithoutAFacebookSessionShowsNothing() throws Exception {
        start();
        query("invite", "{\"invite_msg\":\"Join me\"}");
        Thread.sleep(200);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void googleGamesSignInScoresAndAchievements() throws Exception {
        start();
        assertFalse(query("social", "{\"method\":\"status\",\"network\":\"google\"}").getBoolean("result"));
        assertTrue(query("gc.gplus", "{\"method\":\"login\",\"_serial\":\"5\"}").getBoolean("result"));
        assertTrue(query("gc.gplus", "{\"method\":\"status\"}").getBoolean("result"));

        query("gc.reportscore", "{\"id\":\"board1\",\"score\":1500}");
        query("gc.achievement.unlock", "{\"id\":\"first\"}");
        query("gc.achievement.inc", "{\"id\":\"many\",\"point\":3}");
        assertEquals(Long.valueOf(1500), Games.Leaderboards.scores.get("board1"));
        assertEquals(Integer.valueOf(-1), Games.Achievements.steps.get("first"));
        assertEquals(Integer.valueOf(3), Games.Achievements.steps.get("many"));

        query("gc.gplus", "{\"method\":\"show\",\"id\":\"board1\"}");
        assertEquals("board1", shadowOf(activity).getNextStartedActivity().getStringExtra("leaderboardId"));
        query("gc.gplus", "{\"method\":\"achievement.load\"}");
        assertEquals(Games.SHOW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivity().getAction());

        assertTrue(query("social", "{\"method\":\"logout\",\"network\":\"google\"}").getBoolean("result"));
        assertFalse(query("gc.gplus", "{\"method\":\"status\"}").getBoolean("result"));
    }

    @Test
    public void namesAndCouponsShorterThanTwoAreRefused() throws Exception {
        start();
        query("EnterName", "{\"tooShort\":\"Too short\"}");
        answer("A");
        assertEquals("Too short", shadowOf(latestAlert()).getMessage().toString());
        assertNull(reply("EnterName"));

        query("EnterName", "{}");
        answer("Alice");
        assertEquals("Alice", reply("EnterName").getString("name"));

        query("EnterCoupon", "{\"tooShort\":\"Bad coupon\"}");
        AlertDialog coupon = latestAlert();
        EditText input = (EditText) shadowOf(coupon).getView();
        input.setText("X");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Bad coupon", shadowOf(latestAlert()).getMessage().toString());
        assertNull(reply("EnterCoupon"));
        input.setText("ABCD1234");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("ABCD1234", reply("EnterCoupon").getString("coupon"));
        assertFalse(coupon.isShowing());
    }

    @Test
    public void friendSearchAndMessageBoxes() throws Exception {
        start();
        query("FindFriend", "{\"hint\":\"Who?\"}");
        answer("Bob");
        assertEquals("Bob", reply("FindFriend").getString("name"));

        query("Message", "{\"msg\":\"Server maintenance\"}");
        assertEquals("Server maintenance", shadowOf(latestAlert()).getMessage().toString());
        assertEquals(PackageUtil.getResourceString("Yes"), latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void textAndNumberPromptsAreCutToMaxwords() throws Exception {
        start();
        query("input", "{\"maxwords\":5,\"_serial\":\"8\"}");
        answer("hello world");
        JSONObject reply = reply("input");
        assertEquals("hello", reply.getString("text"));
        assertEquals("8", reply.getString("_serial"));

        query("input_number", "{\"maxwords\":3}");
        EditText number = answer("12345");
        assertEquals(InputType.TYPE_CLASS_NUMBER, number.getInputType());
        assertEquals("123", reply("input_number").getString("text"));
    }

    @Test
    public void linksOpenInTheBrowserOrTheTStorePage() throws Exception {
        start();
        query("open.url", "{\"url\":\"https://example.org/news\"}", "none");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());

        query("open.url", "{\"url\":\"tstore://www.tstore.co.kr/0000123456\"}", "none");
        assertEquals("http://www.tstore.co.kr/0000123456", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Shows the notifier for url, as the engine asks, and waits for the page probe to open it. */
    private static WebNotifier showNotifier(String url, String id) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        query("open.url", new JSONObject().put("url", url).put("id", id).put("inapp", true).toString(), "none");
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowDialog.getLatestDialog() == before ? null : (WebNotifier) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theNotifierShowsAServedPageUntilSkippedForTheDayAndPassesAppLinks() throws Exception {
        MOMLib.set("app.protocol", "mom://");
        start();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notice", exchange -> {
            byte[] page = "<html><title>Notice</title></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/notice";
            WebNotifier notifier = showNotifier(url, "event1");
            assertTrue(notifier.isShowing());

            WebView page = notifier.findViewById(PackageUtil.getResourceId("com_zalmelix_notifier_webview", "id"));
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mom://shop/gem10"));
            assertEquals("mom://shop/gem10", reply("app.open.url").getString("url"));

            notifier.findViewById(PackageUtil.getResourceId("com_zalmelix_notifier_chk_todayskip", "id")).performClick();
            assertFalse(notifier.isShowing());
            assertNull(showNotifier(url, "event1"));
            assertTrue(showNotifier(url, "event2").isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void closeAndVibrate() throws Exception {
        start();
        query("vibrate", "{\"time\":300}", "none");
        assertEquals(300, shadowOf((android.os.Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        query("app.close", "{}", "none");
        assertTrue(activity.isFinishing());
    }
}
