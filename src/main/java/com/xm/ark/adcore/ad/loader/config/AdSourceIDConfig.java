/*
 * Names one ad platform, as the position configs do.
 */
package com.xm.ark.adcore.ad.loader.config;

/**
 * The ids of one ad platform.
 */
public class AdSourceIDConfig {

    public String platform;
}
