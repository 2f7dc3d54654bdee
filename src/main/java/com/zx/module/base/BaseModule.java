/*
 * The listener is a public, mutable field, null until the using program assigns one.
 */
package com.zx.module.base;

/**
 * A module of the SDK: its {@link Listener} gets what the module reports.
 */
public class BaseModule {

    public Listener listener;
}
