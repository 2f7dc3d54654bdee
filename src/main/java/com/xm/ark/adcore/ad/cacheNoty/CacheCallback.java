/*
 * Callback contract for CacheNotifier: one map from position type to its chosen CacheItem.
 */
package com.xm.ark.adcore.ad.cacheNoty;

import com.xm.ark.adcore.ad.loader.cache.CacheItem;

import java.util.HashMap;

/**
 * Hears the best cached ad of each position type.
 */
public interface CacheCallback {

    void onResult(HashMap<Integer, CacheItem> items);
}
