/*
 * Nothing is cached: each call asks Android's logging again, so changing the tag's log level at
 * run time turns debugging on or off, and isDebugMode only forwards to isDebug.
 */
package com.xm.ark.adcore.core;

import android.util.Log;

/**
 * The SDK's debug switch: on while the log tag {@value #TAG} is loggable at DEBUG.
 */
public final class CoreDebugSwitch {

    static final String TAG = "XmArkCore";

    private CoreDebugSwitch() {
    }

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isDebugMode() {
        return isDebug();
    }
}
