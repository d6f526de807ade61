/*
 * Posts a delayed local notification for each start command. onStartCommand reads title, msg and a
 * millisecond delay from the intent. It then starts a thread that polls until the delay has passed
 * and MOMActivity reports it is not active, posts the notification and ends. mRunning, cleared in
 * onDestroy, stops the waiting threads. The runner field keeps only the latest thread. onBind
 * returns null, so the service cannot be bound.
 */
package com.zalmelix.mom;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalIntentService extends Service {
    /**
     * These fields hold the most recent command's values.
     */
    protected String mcurrently_title;
    protected String mcurrently_msg;
    protected int mcurrently_time;
    protected Intent mIntent;
    /**
     * Volatile so that the flag cleared by onDestroy on the main thread is seen by the polling
     * threads.
     */
    protected volatile boolean mRunning;
    protected Thread runner;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class Binder extends android.os.Binder
    {
        public LocalIntentService getService() {
            return LocalIntentService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.d("service", "onCreate 실행");

        mRunning = true;
        // On a new instance runner is still null here, so nothing starts. Threads come from
        // onStartCommand.
        if( runner != null && !runner.isAlive() ){
            runner.start();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("service", "onDestroy 실행");
        mRunning = false;
    }

    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public void onStart(Intent intent, int startId)
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("service", "onStartCommand 실행");
        this.mcurrently_title = intent.getStringExtra("title");
        this.mcurrently_msg = intent.getStringExtra("msg");
        // A missing time extra gives 0, so the notification is due at once and waits only for the
        // activity to become inactive.
        this.mcurrently_time = intent.getIntExtra("time", 0);
        // Copied into locals here, before the thread starts, so a later onStartCommand overwriting
        // the fields does not change this notification.
        final String fix_title = mcurrently_title;
        final String fix_msg = mcurrently_msg;
        // Example: time 60000 sent at elapsed time 1,000,000 ms gives due 1,060,000, one minute
        // later, counting time the device spent asleep.
        final long due = SystemClock.elapsedRealtime() + mcurrently_time;

        runner = new Thread (new Runnable(){
            @Override
            public void run() {


                int large_icon = getApplicationContext().getResources().getIdentifier("icon", "drawable",getApplicationContext().getPackageName());
                int small_icon = getApplicationContext().getResources().getIdentifier("icon_push", "drawable",getApplicationContext().getPackageName());



                Bitmap bm = BitmapFactory.decodeResource(getResources(), large_icon);

                mRunning = true;
                // Poll until the scheduled time passes and the activity is in the background
                while(mRunning){

                    // "time" is a delay in milliseconds from the start command, in real time.
                    if (SystemClock.elapsedRealtime() >= due) {

                        // While the activity is in front, the thread keeps polling past the due
                        // time. It posts only once the activity goes to the background.
                        if (!MOMActivity.mIsActive) {
                            Log.d("service", "onStartCommand 알림 표기 실행.");
                            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            NotificationCompat.Builder b = new NotificationCompat.Builder(LocalIntentService.this);
                            b.setSmallIcon(small_icon).setLargeIcon(bm).setContentTitle(fix_title).setContentText(fix_msg).setAutoCancel(true);
                            Intent intent = new Intent(getApplicationContext(), MOMActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                            b.setContentIntent(pIntent);
                            // The id comes from this thread's CPU time, so separate notifications
                            // usually get different ids and do not replace each other.
                            nm.notify((int) SystemClock.currentThreadTimeMillis(), b.build());
                            stopService(intent);
                            // Ends this notification's loop only; others still pending keep theirs.
                            break;
                        }
                    }
                }
            }
        });
        runner.start();

        // Asks the system to restart the service if it is killed, in the compatibility mode that
        // does not promise another onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }

}
