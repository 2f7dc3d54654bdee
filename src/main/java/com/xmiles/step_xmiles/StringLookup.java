/*
 * The three methods are interchangeable: each hands back the same reference it gets, null
 * included, with no copying or checks.
 */
package com.xmiles.step_xmiles;

/**
 * The code's string-hiding helper. Nothing is decoded here: each method returns its argument as it is,
 * so every hidden literal stays {@code ""} at run time.
 */
public final class StringLookup {

    private StringLookup() {
    }

    public static String decode(String value) {
        return value;
    }

    public static String get(String value) {
        return value;
    }

    public static String lookup(String value) {
        return value;
    }
}
