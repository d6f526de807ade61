package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

/**
 * Stand-in for the downloader library's service: before any download it asks the licensing server
 * with the app's public key, and reports its state to the connected client. The licensing
 * stand-in always refuses, so no download follows.
 */
public abstract class DownloaderService extends Service {
    private int state = IDownloaderClient.STATE_IDLE;
    private Messenger client = null;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                client = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                report();
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The callback here answers only a refusal; the licensing library's callback also has
        // allow and applicationError.
        new LicenseChecker(this, getPublicKey(), getSALT()).checkAccess(new LicenseChecker.Callback() {
            @Override
            public void dontAllow() {
                state = IDownloaderClient.STATE_FAILED_UNLICENSED;
                report();
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    private void report() {
        if (client == null)
            return;
        // Only the state is sent; the library's service also reports download progress to its
        // client.
        Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        msg.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
