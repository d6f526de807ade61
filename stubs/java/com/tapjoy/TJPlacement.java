package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for a Tapjoy placement: while connected its content is ready at once and, since
 * nothing is shown here, dismissed as soon as it is shown; otherwise the request fails.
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
        if (!Tapjoy.isConnected()) {
            listener.onRequestFailure(this, new TJError(-1, "not connected"));
            return;
        }
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public void showContent() {
        Tapjoy.record("showContent", name);
        listener.onContentShow(this);
        listener.onContentDismiss(this);
    }
}
