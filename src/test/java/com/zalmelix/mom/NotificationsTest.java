/*
 * Tests how the app posts notifications. In the push path, a GCM RECEIVE broadcast reaches the
 * app's receiver, which starts GCMIntentService. The test then builds that service and handles the
 * intent itself, and the posted notification and the wake lock's state are checked afterwards. In
 * the local path, the engine's notification.local command starts LocalIntentService. The service's
 * notifications appear only once the activity is paused and each request's delay has passed in
 * real time. Notifications are read back from Robolectric's shadow NotificationManager.
 */
package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

public class NotificationsTest extends MOMTestBase {
    /**
     * Returns "null" as a string when the extra is absent, because String.valueOf turns a null
     * CharSequence into that text.
     */
    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private static List<Notification> posted() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A push as GCM delivers it: the receiver hands it to GCMIntentService, which handles it. */
    private static void push(Intent push) {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast below names SEND as the permission its receivers must hold, so the app is
        // granted it first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendOrderedBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"), "com.google.android.c2dm.permission.SEND");
        idle();
        // The receiver only starts the service. The test finds that start and runs onHandleIntent
        // on this thread, so the notification is posted before push returns.
        Intent work = startedService(GCMIntentService.class);
        Robolectric.buildService(GCMIntentService.class, work).create().get().onHandleIntent(work);
    }

    @Test
    public void aPushMessageIsPostedAndItsWakeLockReleased() {
        push(new Intent().putExtra("msg", "Your energy is full"));

        Notification notification = posted().get(0);
        assertEquals("Your energy is full", text(notification, Notification.EXTRA_TEXT));
        // The title comes from the app, not from the push. This is the title the test expects.
        assertEquals("タイタン", text(notification, Notification.EXTRA_TITLE));
        // After handling, the most recent wake lock must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPushWithoutAMessagePostsNothing() {
        push(new Intent().putExtra("from", "server"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void sendErrorsAndDeletedMessagesAreReported() {
        push(new Intent().putExtra("message_type", "send_error").putExtra("error", "x"));
        assertTrue(text(posted().get(0), Notification.EXTRA_TEXT).startsWith("Send error: "));
        push(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        // The second check reads index 0 again, so it expects the deleted-messages text there
        // after the second push.
        assertTrue(text(posted().get(0), Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));
    }

    @Test
    public void theEngineGetsTheDeviceTokenWhenASenderIsSet() throws Exception {
        MOMLib.set("adt.gcm.senderid", "1234");
        start();
        // The token arrives from another thread, hence awaitReply. It must contain the sender id,
        // set before start, between colons.
        assertTrue(awaitReply("notification.device_token").getString("token").contains(":1234:"));
    }

    @Test
    public void aLocalNotificationWaitsUntilTheGameIsInTheBackground() throws Exception {
        start();
        // time 0 means no delay. The reply key none is never written, so query just runs the
        // looper.
        query("notification.local", "{\"type\":\"once\",\"title\":\"Build done\",\"msg\":\"Your barracks are ready\",\"time\":0}", "none");
        Intent local = startedService(LocalIntentService.class);
        // Flags 0 and start id 1 deliver the started intent to a freshly created service.
        Robolectric.buildService(LocalIntentService.class, local).create().startCommand(0, 1);
        Thread.sleep(100);
        // The activity is still resumed, so nothing may be posted yet, even with no delay.
        assertTrue(posted().isEmpty());

        // Pausing puts the game in the background. The notification then appears asynchronously,
        // so this polls for up to about one second.
        controller.pause();
        for (int i = 0; i < 100 && posted().isEmpty(); i++)
            Thread.sleep(10);
        assertEquals("Your barracks are ready", text(posted().get(0), Notification.EXTRA_TEXT));
        assertEquals("Build done", text(posted().get(0), Notification.EXTRA_TITLE));
    }

    /**
     * Returns true as soon as any posted notification has this text. The check runs up to 100
     * times, with a 10 ms sleep after each miss, so it gives up after about one second.
     */
    private static boolean awaitPosted(String message) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(10)) {
            for (Notification notification : posted())
                if (message.equals(text(notification, Notification.EXTRA_TEXT)))
                    return true;
        }
        return false;
    }

    @Test
    public void localNotificationsEachComeAfterTheirOwnDelayInRealTime() throws Exception {
        start();
        // The clock is already five minutes on when the requests are made. Each delay (60000 ms
        // and 120000 ms) must still count from its own request.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        controller.pause();
        query("notification.local", "{\"title\":\"Energy\",\"msg\":\"Your energy is full\",\"time\":60000}", "none");
        query("notification.local", "{\"title\":\"Build done\",\"msg\":\"Your barracks are ready\",\"time\":120000}", "none");
        ServiceController<LocalIntentService> service =
            Robolectric.buildService(LocalIntentService.class, startedService(LocalIntentService.class)).create().startCommand(0, 1);
        // The second started intent goes to the same service instance under start id 2.
        service.withIntent(startedService(LocalIntentService.class)).startCommand(0, 2);
        Thread.sleep(100);
        assertTrue(posted().isEmpty());

        // One minute on, only the 60000 ms notification is due. The 120000 ms one is still
        // pending, hence exactly one is posted.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertTrue(awaitPosted("Your energy is full"));
        assertEquals(1, posted().size());
        // The phone sleeps through the second minute.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(1));
        // Deep sleep moves elapsed real time but not uptime. The second notification still
        // arrives, so its delay is counted in real time, including sleep.
        assertTrue(awaitPosted("Your barracks are ready"));
    }
}
