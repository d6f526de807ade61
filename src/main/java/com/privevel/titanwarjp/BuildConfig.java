package com.privevel.titanwarjp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
