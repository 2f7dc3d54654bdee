/*
 * Every message a module reports arrives through this single callback as a type string and a
 * message string.
 */
package com.zx.module.base;

/**
 * Receives the messages of a module; handed in by the program that uses the module.
 */
public interface Listener {

    void onMessage(String type, String message);
}
