package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a Tapjoy placement: the answer comes later on the main thread, as after the SDK's
 * network call. While connected its content is ready and, since nothing is shown here, dismissed
 * as soon as it is shown; otherwise the request fails.
 */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        Tapjoy.record("requestContent", name);
        final boolean connected = Tapjoy.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onRequestFailure(TJPlacement.this, new TJError(-1, "not connected"));
                    return;
                }
                listener.onRequestSuccess(TJPlacement.this);
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public void showContent() {
        Tapjoy.record("showContent", name);
        listener.onContentShow(this);
        listener.onContentDismiss(this);
    }
}
