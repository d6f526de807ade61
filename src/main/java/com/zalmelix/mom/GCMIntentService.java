/*
 * Runs on a worker thread for each push intent handed over by GCMBroadcastReceiver and sorts it by
 * GCM message type. It posts a notification for send errors, for deleted messages, and for regular
 * messages that carry a msg extra. sendNotification reads the app label from the packenv.cfg asset
 * to choose the title. Every post uses one shared notification id, so a new push replaces the
 * previous one. The wake lock taken by the receiver is released at the end of onHandleIntent.
 */
package com.zalmelix.mom;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class GCMIntentService extends IntentService {
	static public final String TAG = "MOM_GCM";
    /**
     * Shared by every post, so each new notification replaces the one still shown.
     */
    public static int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    public GCMIntentService() {
        super("GcmIntentService");
    }


	/**
	 * Reinterprets the string's ISO-8859-1 bytes as UTF-8, turning mis-decoded text such as "Ã©"
	 * back into "é". Returns null if a charset is unsupported.
	 */
	public static String convertFromUTF8(String s) {
		String out = null;
		try {
			out = new String(s.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return out;
	}

	/**
	 * The reverse of convertFromUTF8: "é" becomes "Ã©", with each UTF-8 byte read as one
	 * ISO-8859-1 character.
	 */
	public static String convertToUTF8(String s) {
		String out = null;
		try {
			out = new String(s.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return out;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras is skipped, but the wake lock is still released below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // This loop represents the service doing some work.
                for (int i=0; i<5; i++) {
                    Log.i(TAG, "Working... " + (i+1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        // Five 500 ms sleeps hold each regular message for about 2.5 seconds on
                        // the service's worker thread.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
				if(extras.getString("msg") != null) {
					// A regular message without a msg extra posts nothing and is only logged.
					sendNotification(extras.getString("msg"));
				}

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private NotificationManager mNotificationManager;

	public void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and no flags mean every notification opens MOMActivity through the same
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MOMActivity.class), 0);

		String app_name = "Mother of Myth(Devel)";
		try {
			InputStream is = getApplicationContext().getAssets().open("packenv.cfg");
			Properties prop = new Properties();
			prop.load(is);
			is.close();
			          
			// Any failure reading the asset leaves the built-in default label in place.
			app_name = prop.getProperty("app.label", app_name);
		}
		catch(Exception e){

		}

		// Icons are looked up by resource name at run time; a missing drawable gives id 0.
		int large_icon = getApplicationContext().getResources().getIdentifier("icon", "drawable",getApplicationContext().getPackageName());

		Bitmap bm = BitmapFactory.decodeResource(getResources(), large_icon);

		int icon1 = getApplicationContext().getResources().getIdentifier("icon_push", "drawable",getApplicationContext().getPackageName());
		// The label itself becomes the title only when it matches this fixed label, ignoring case.
		// Otherwise a fixed title is used; the two builders are otherwise the same.
		if(!"MOM S2".equalsIgnoreCase(app_name)){

			NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this)
					.setSmallIcon(getApplicationContext().getResources().getIdentifier("icon_push", "drawable",getApplicationContext().getPackageName()))
					.setContentTitle("タイタン")
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setAutoCancel(true)
					.setVibrate(new long[]{1000,2000})
					.setContentText(msg)
					.setLargeIcon(bm);
			mBuilder.setContentIntent(contentIntent);

			try {
				// Failures to post are dropped without logging.
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}
			catch (Exception e){
			}
		}
		else {
			NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this)
					.setSmallIcon(getApplicationContext().getResources().getIdentifier("icon_push", "drawable",getApplicationContext().getPackageName()))
					.setContentTitle(app_name)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setAutoCancel(true)
					.setVibrate(new long[]{1000,2000})
					.setContentText(msg)
					.setLargeIcon(bm);
			mBuilder.setContentIntent(contentIntent);

			try {
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}
			catch (Exception e){
			}
		}
    }
}
