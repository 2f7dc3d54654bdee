/*
 * Contract shared by the ad pools, each holding its ads per cache key, such as a position id.
 */
package com.xm.ark.adcore.ad.loader.cache;

import com.xm.ark.adcore.ad.loader.AdLoader;

import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;

/**
 * What every ad pool does.
 */
public interface ICacheOperate {

    Set<CacheItem> getPoolItems(String cacheKey);

    void addLoader(String cacheKey, AdLoader loader);

    /**
     * @param promoteMode 1 for a bidding or multilevel ad, else a plain one
     */
    AdLoader findLoader(String cacheKey, String sessionId, int promoteMode);

    String dumpPool(String cacheKey);

    default Collection<? extends SortedSet<CacheItem>> getAllPools() {
        // Casts this to AdPoolCache, so only that implementation can answer.
        return ((AdPoolCache) this).allPools();
    }

    /**
     * Adds the ads of another pool's key to this pool's.
     */
    default void copyPoolFrom(String cacheKey, ICacheOperate other) {
        // A key missing from the other pool adds nothing. Each item goes through this pool's
        // addLoader, so the same loader objects sit in both pools.
        Set<CacheItem> items = other.getPoolItems(cacheKey);
        if (items != null) {
            for (CacheItem item : items) {
                addLoader(cacheKey, item.loader);
            }
        }
    }
}
