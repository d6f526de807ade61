package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the F.O.X SDK's conversion tracker, whose service is not rebuilt. It records and
 * logs each call; AnalyticsManager and LtvManager record into the same list.
 */
public class AdManager {
    public static final List<String> calls = new ArrayList<String>();

    static void record(String call, Object... args) {
        String line = call + " " + Arrays.toString(args);
        Log.d("FOX", line);
        calls.add(line);
    }

    public AdManager(Context context) {
    }

    public void sendConversion(String url) {
        record("sendConversion", url);
    }

    public void sendReengagementConversion(Intent intent) {
        record("sendReengagementConversion", intent.getAction());
    }
}
