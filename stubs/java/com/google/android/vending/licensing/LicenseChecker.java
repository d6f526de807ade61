package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the client of Google Play's licensing server, a licence server that is not rebuilt:
 * it always refuses.
 */
public class LicenseChecker {
    public interface Callback {
        void dontAllow();
    }

    public LicenseChecker(Context context, String publicKey, byte[] salt) {
    }

    /**
     * Refuses without asking Google Play.
     */
    public void checkAccess(Callback callback) {
        Log.d("LicenseChecker", "not licensed");
        callback.dontAllow();
    }
}
