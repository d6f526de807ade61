package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Stand-in for the downloader library: the client's proxy for the download service. */
public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 6;
    public static final String PARAM_MESSENGER = "EMH";

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                // Only client updates go out; the library's proxy also sends pause, resume and
                // abort.
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.getData().putParcelable(PARAM_MESSENGER, clientMessenger);
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
