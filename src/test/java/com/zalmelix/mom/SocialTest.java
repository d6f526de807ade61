/*
 * Tests the engine's social and dialog commands as MOMActivity answers them: Facebook login,
 * cancel, cached-token login, friend lists and invite, guest login on other networks, and Google
 * Games sign-in, scores and achievements. It also covers the name, coupon, friend and text
 * prompts, URL opening, the in-app web notifier, vibration and close. Each command goes in through
 * MOMLib.externalQuery via MOMTestBase.query. The reply is read from MOMLib under the command's
 * name, or under a separate key when it comes later or from another thread. Dialogs are found
 * through Robolectric's latest-dialog shadows and answered by setting their text fields and
 * pressing their buttons.
 */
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
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.text.InputType;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.google.android.gms.games.Games;
import com.zalmelix.utils.PackageUtil;
import com.zalmelix.utils.WebNotifier;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SocialTest extends MOMTestBase {
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    private static EditText answer(String text) {
        // Reads the dialog's custom view as its text field. The caller gets that field back to
        // check its settings, such as the input type.
        AlertDialog dialog = latestAlert();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reply is written when the looper runs the click's work.
        idle();
        return input;
    }

    @Test
    public void facebookLoginOpensItsLoginScreenAndACancelComesBack() throws Exception {
        start();
        // Before any login, a Facebook status query still answers with result true.
        assertTrue(query("social", "{\"method\":\"status\",\"network\":\"facebook\",\"_serial\":\"1\"}").getBoolean("result"));

        query("social", "{\"method\":\"login\",\"network\":\"facebook\",\"perm\":[\"email\"],\"_serial\":\"2\"}");
        // Login starts the SDK's LoginActivity for a result instead of answering at once.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());

        // A canceled result produces a reply with result false, cancel true, and the login's own
        // _serial, "2".
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        idle();
        JSONObject reply = reply("social");
        assertFalse(reply.getBoolean("result"));
        assertTrue(reply.getBoolean("cancel"));
        assertEquals("2", reply.getString("_serial"));

        assertTrue(query("social", "{\"method\":\"logout\",\"network\":\"facebook\",\"_serial\":\"3\"}").getBoolean("result"));
    }

    /**
     * Facebook's graph host, played in this process: a profile, and two friends of whom only the
     * first has the game.
     */
    private static void answerGraphRequestsHere() {
        // setURLStreamHandlerFactory can be set only once per JVM. A later call throws an Error,
        // which is caught below, so every test after the first keeps the first factory.
        try {
            // Non-https protocols get null, so Java's default handlers serve them. Only https
            // requests go to the in-process handler.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    // No network is used. connect and disconnect do nothing, every response is
                    // 200, and request bodies are written into a discarded buffer.
                    return new HttpURLConnection(url) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public void disconnect() {
                        }

                        @Override
                        public boolean usingProxy() {
                            return false;
                        }

                        @Override
                        public int getResponseCode() {
                            return HTTP_OK;
                        }

                        @Override
                        public OutputStream getOutputStream() {
                            return new ByteArrayOutputStream();
                        }

                        @Override
                        public InputStream getInputStream() {
                            // The response is chosen by path: /me gives the profile, /me/friends
                            // gives friend 11 (installed) and friend 22 (no installed field), and
                            // any other path gives {}.
                            String path = url.getPath(), body = "{}";
                            if (path.endsWith("/me"))
                                body = "{\"id\":\"7\",\"name\":\"Ann\",\"email\":\"ann@example.org\"}";
                            else if (path.endsWith("/me/friends"))
                                body = "{\"data\":[{\"id\":\"11\",\"installed\":true},{\"id\":\"22\"}]}";
                            return new ByteArrayInputStream(body.getBytes());
                        }
                    };
                }
            });
        } catch (Error alreadyAnswered) {
        }
    }

    /**
     * Depth-first search through the view tree, returning the first WebView found, or null if
     * there is none.
     */
    private static WebView webViewIn(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void aCachedFacebookLoginFetchesTheProfileAndTellsFriendsWithTheGameApart() throws Exception {
        answerGraphRequestsHere();
        start();
        // As in a new process: no session and no context in the SDK yet, and a token that an
        // earlier login cached.
        Session.setActiveSession(null);
        // The SDK's private static context is cleared by reflection, so the next login has to set
        // it up again.
        Field sdkContext = Session.class.getDeclaredField("staticContext");
        sdkContext.setAccessible(true);
        sdkContext.set(null, null);
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "cached-token");
        // The token expires one hour (3600000 ms) from now, so it is still valid when read back.
        TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600000));
        TokenCachingStrategy.putLastRefreshDate(token, new Date());
        TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        TokenCachingStrategy.putPermissions(token, Arrays.asList("email"));
        // Saving to the SDK's shared-preferences cache lets the login below find the token without
        // showing a login screen.
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);

        // The login finishes on another thread, so the reply is awaited under social rather than
        // read at once.
        query("social", "{\"method\":\"login\",\"network\":\"facebook\",\"_serial\":\"20\"}", "none");
        JSONObject login = awaitReply("social");
        assertEquals("Ann", login.getString("name"));
        assertEquals("cached-token", login.getString("access_token"));
        JSONObject status = new JSONObject();
        // loginStatus writes the current session's token into the given object.
        MOMSNS.getInstance().getAuthenticator("social", "21").loginStatus(status);
        assertEquals("cached-token", status.getString("access_token"));

        MOMSNS.getInstance().appfriends("fb.appfriends");
        // Only friend 11 carries installed true in the graph response, so it is the only friend
        // with the game.
        JSONArray withGame = awaitReply("fb.appfriends").getJSONArray("fb_uid_list");
        assertEquals(1, withGame.length());
        assertEquals("11", withGame.getJSONObject(0).getString("id"));
        MOMSNS.getInstance().getNoAppFriends("fb.noappfriends");
        // Friend 22 has no installed flag and is the only friend without the game.
        assertEquals("[\"22\"]", awaitReply("fb.noappfriends").getJSONArray("fb_uid_list").toString());

        query("invite", "{\"invite_msg\":\"Join me\"}", "none");
        // The invite dialog appears asynchronously. This polls up to 200 times, 10 ms apart,
        // running the looper each time.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof WebDialog); i++) {
            Thread.sleep(10);
            idle();
        }
        WebView page = webViewIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The invite page suggests the friend without the game, 22.
        assertEquals("22", Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("suggestions"));
        assertTrue(query("social", "{\"method\":\"logout\",\"network\":\"facebook\",\"_serial\":\"22\"}").getBoolean("result"));
    }

    @Test
    public void anotherNetworkIsAGuestLogin() throws Exception {
        start();
        JSONObject reply = query("social", "{\"method\":\"login\",\"network\":\"line\",\"_serial\":\"4\"}");
        assertFalse(reply.getBoolean("result"));
        // A network other than facebook or google fails with error_desc guest.
        assertEquals("guest", reply.getString("error_desc"));
    }

    @Test
    public void inviteWithoutAFacebookSessionShowsNothing() throws Exception {
        start();
        query("invite", "{\"invite_msg\":\"Join me\"}");
        // Waits and runs the looper so that a late dialog would still be caught before the check.
        Thread.sleep(200);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void googleGamesSignInScoresAndAchievements() throws Exception {
        start();
        // Google status is false until gc.gplus login succeeds.
        assertFalse(query("social", "{\"method\":\"status\",\"network\":\"google\"}").getBoolean("result"));
        assertTrue(query("gc.gplus", "{\"method\":\"login\",\"_serial\":\"5\"}").getBoolean("result"));
        assertTrue(query("gc.gplus", "{\"method\":\"status\"}").getBoolean("result"));

        query("gc.reportscore", "{\"id\":\"board1\",\"score\":1500}");
        query("gc.achievement.unlock", "{\"id\":\"first\"}");
        query("gc.achievement.inc", "{\"id\":\"many\",\"point\":3}");
        assertEquals(Long.valueOf(1500), Games.Leaderboards.scores.get("board1"));
        // Unlocking an achievement is recorded as -1 steps, while inc records the given point
        // count.
        assertEquals(Integer.valueOf(-1), Games.Achievements.steps.get("first"));
        assertEquals(Integer.valueOf(3), Games.Achievements.steps.get("many"));

        query("gc.gplus", "{\"method\":\"show\",\"id\":\"board1\"}");
        // show opens the leaderboard named by id.
        assertEquals("board1", shadowOf(activity).getNextStartedActivity().getStringExtra("leaderboardId"));
        query("gc.gplus", "{\"method\":\"achievement.load\"}");
        assertEquals(Games.SHOW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivity().getAction());

        assertTrue(query("social", "{\"method\":\"logout\",\"network\":\"google\"}").getBoolean("result"));
        // After logout, gc.gplus status is false again.
        assertFalse(query("gc.gplus", "{\"method\":\"status\"}").getBoolean("result"));
    }

    @Test
    public void namesAndCouponsShorterThanTwoAreRefused() throws Exception {
        start();
        query("EnterName", "{\"tooShort\":\"Too short\"}");
        // A one-character name is refused. The dialog shows the request's tooShort message, and
        // the reply is result false.
        answer("A");
        assertEquals("Too short", shadowOf(latestAlert()).getMessage().toString());
        assertFalse(reply("EnterName").getBoolean("result"));

        // With no tooShort given, a valid name is returned under name.
        query("EnterName", "{}");
        answer("Alice");
        assertEquals("Alice", reply("EnterName").getString("name"));

        query("EnterCoupon", "{\"tooShort\":\"Bad coupon\"}");
        AlertDialog coupon = latestAlert();
        EditText input = (EditText) shadowOf(coupon).getView();
        input.setText("X");
        // The IME done action submits the coupon without pressing a button.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Bad coupon", shadowOf(latestAlert()).getMessage().toString());
        // A refused coupon writes no reply, so EnterCoupon stays unset.
        assertNull(reply("EnterCoupon"));
        input.setText("ABCD1234");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("ABCD1234", reply("EnterCoupon").getString("coupon"));
        // An accepted coupon closes its dialog.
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
        // The positive button's label comes from the app's Yes resource string.
        assertEquals(PackageUtil.getResourceString("Yes"), latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void textAndNumberPromptsAreCutToMaxwords() throws Exception {
        start();
        query("input", "{\"maxwords\":5,\"_serial\":\"8\"}");
        // maxwords counts characters: "hello world" is cut to its first 5, "hello". The request's
        // _serial is echoed.
        answer("hello world");
        JSONObject reply = reply("input");
        assertEquals("hello", reply.getString("text"));
        assertEquals("8", reply.getString("_serial"));

        query("input_number", "{\"maxwords\":3}");
        // The number prompt uses a numeric field, and "12345" cut to 3 characters gives "123".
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
        // Remembers the current dialog, so a new one can be told apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        query("open.url", new JSONObject().put("url", url).put("id", id).put("inapp", true).toString(), "none");
        // Polls up to 200 times, 10 ms apart. Returns null if no new dialog appears, as when the
        // page is skipped for the day.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowDialog.getLatestDialog() == before ? null : (WebNotifier) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theNotifierShowsAServedPageUntilSkippedForTheDayAndPassesAppLinks() throws Exception {
        // The app link prefix must be set before start.
        MOMLib.set("app.protocol", "mom://");
        start();
        // Port 0 lets the system choose a free port, which is read back to build the URL.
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
            // A link with the app's prefix is taken over by the WebView client and passed to the
            // engine under app.open.url.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mom://shop/gem10"));
            assertEquals("mom://shop/gem10", reply("app.open.url").getString("url"));

            // Ticking skip-for-today closes the notifier. The same id is not shown again, while a
            // different id still is.
            notifier.findViewById(PackageUtil.getResourceId("com_zalmelix_notifier_chk_todayskip", "id")).performClick();
            assertFalse(notifier.isShowing());
            assertNull(showNotifier(url, "event1"));
            assertTrue(showNotifier(url, "event2").isShowing());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void closeAndVibrate() throws Exception {
        start();
        query("vibrate", "{\"time\":300}", "none");
        // The vibrator must have been asked for the requested 300 ms.
        assertEquals(300, shadowOf((android.os.Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        query("app.close", "{}", "none");
        // app.close finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
