package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** Stand-in for the downloader library: the client's end of the connection to the service. */
public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
