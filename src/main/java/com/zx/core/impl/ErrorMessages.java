/*
 * Builds one line as "[code] detail"; for example, format(7, null) gives "[7] " with nothing after
 * the space.
 */
package com.zx.core.impl;

/**
 * The SDK's error messages: the code, then what went wrong.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    public static String format(int code, String detail) {
        return "[" + code + "] " + (detail == null ? "" : detail);
    }
}
