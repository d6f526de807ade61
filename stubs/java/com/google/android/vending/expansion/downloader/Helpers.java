package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Stand-in for the downloader library: where expansion files are kept (the app's obb folder). */
public class Helpers {
    public static String generateSaveFileName(Context c, String fileName) {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(obb, fileName).getPath();
    }
}
