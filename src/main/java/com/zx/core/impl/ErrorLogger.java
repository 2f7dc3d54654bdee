/*
 * Appends the error's stack trace to the caller's builder, so the builder is changed, then logs
 * the whole text at ERROR under one tag.
 */
package com.zx.core.impl;

import android.util.Log;

/**
 * Writes an error, after the given context text, to the log.
 */
public final class ErrorLogger {

    static final String TAG = "ZXError";

    private ErrorLogger() {
    }

    public static void log(Throwable error, StringBuilder context) {
        context.append(Log.getStackTraceString(error));
        Log.e(TAG, context.toString());
    }
}
