/*
 * Binds Java to the native engine. The static block loads four shared libraries, "mom" last, when
 * the class is first initialized, so any native call triggers the loading. Most members are native
 * declarations, and a few Java helpers add defaults. externalQuery is the path by which native
 * code reaches MOMExtInterface.query; replies return through retriveQuery.
 */
package com.zalmelix.mom;

import android.view.Surface;

import org.json.JSONException;
import org.json.JSONObject;

public class MOMLib {
    static {     
        // Libraries are loaded in this order, with the engine library "mom" loaded after the other
        // three.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        System.loadLibrary("mom");
    }

    public static native int env( String path ); 

    public static native String appid();

    public static native String get( String key );

    public static native int cmd( String line );
    public static native void init(Surface surface, int width, int height, int densityDpi, int orientation);
    public static native void surfaceCreated(Surface surface);
    public static native void surfaceDestroyed();
    public static native void step(); 
    public static native void pause();
    public static native void resume();
    public static native void reload();
    public static native void touch(int action, int serial, int pointerId, int count, float x, float y);
    public static native int extracting();

    public static native boolean getBoolean(String key, boolean defaultValue); 
    public static native int set(String key, String value);
    public static native boolean isRooted();
    public static native int retriveQuery(String key, String value);
    public static native void screenLock();
    public static native void screenUnLock();
    public static native int progress();
    public static native void toggleProfiler();
    public static native String requestSyncPost(String url, String body);
    
    /**
     * Treats both null and an empty string as missing. For example, get("adt.market", "google")
     * returns "google" when the key is unset.
     */
    public static String get(String key, String def) {
        String val = get(key);
        if (null == val || val.length() == 0) val = def;
        return val;
    }
    
    /**
     * Missing keys read as false.
     */
    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Entry point for native code; forwards a command to MOMExtInterface.
     * 
     * @param cmd command
     * @param json arguments with JSON format
     * @return query result, or -1 if the arguments are not valid JSON
     */
    public static int externalQuery(String cmd, String json) {
        // The JSON is parsed before dispatch, so malformed text returns -1 without query ever
        // running.
        try { return MOMExtInterface.getInstance().query(cmd, new JSONObject(json)); }
        catch(JSONException e) { /* ignore */ }
        return -1;
    }

    public static native int check(String certPath, String certPass, String serverUrl);
}
