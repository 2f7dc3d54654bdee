package com.xm.ark.adcore.ad.loader.cache;

/**
 * How the pools serve a scene.
 */
public interface AdPoolStrategy {
}
