package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Google Play services' games sign-in client, a sign-in service that is not rebuilt:
 * connect signs a test player in at once.
 */
public class GoogleApiClient {
    private boolean connected = false;

    public static class Builder {
        public Builder(Context context) {
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
