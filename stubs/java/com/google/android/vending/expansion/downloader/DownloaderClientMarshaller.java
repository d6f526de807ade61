package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

import java.io.File;

/**
 * Stand-in for the downloader library: starts the download service when the recorded expansion
 * files are not all on disk, and carries the service's reports to the client.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final String PARAM_NEW_STATE = "newState";
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /** The alarm's form: the intent carries the notification's pending intent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws NameNotFoundException {
        PendingIntent pending = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pending, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws NameNotFoundException {
        DownloadInfo[] infos = DownloadsDB.getDB(context).getDownloads();
        boolean present = infos != null;
        for (int i = 0; present && i < infos.length; i++)
            present = new File(Helpers.generateSaveFileName(context, infos[i].mFileName)).length() == infos[i].mTotalBytes;
        // Returns only NO_DOWNLOAD_REQUIRED or LVL_CHECK_REQUIRED; the library can also return
        // DOWNLOAD_REQUIRED.
        if (present)
            return NO_DOWNLOAD_REQUIRED;
        // Nothing is fetched before the licence check, which the service makes first.
        Intent service = new Intent(context, serviceClass);
        service.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(service);
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean bound = false;
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only state changes reach the client; the library's stub also passes download
                    // progress to onDownloadProgress.
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                        client.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE));
                }
            });
            private final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (bound)
                    c.unbindService(connection);
                bound = false;
            }
        };
    }
}
