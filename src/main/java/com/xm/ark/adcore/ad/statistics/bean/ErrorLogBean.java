/*
 * Record of one unreadable stored value, kept for error logging.
 */
package com.xm.ark.adcore.ad.statistics.bean;

/**
 * A stored value that could not be read: its key, the value and where it was read.
 */
public class ErrorLogBean {

    public String key;

    public String value;

    public String tag;
}
