/*
 * Declares what a cache keyed by ad code must offer on top of ICacheOperate: lookups that also
 * take an upstream position id and pool name, a check for an ad worker, and putting loaders in and
 * taking them out.
 */
package com.xm.ark.adcore.ad.loader.cache;

import androidx.annotation.Nullable;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xmiles.step_xmiles.StringLookup;

public interface AdCodeCacheOperate extends ICacheOperate {

    String PREFIX = StringLookup.get("");

    /**
     * Returns an array rather than one loader; the implementation shown builds it through
     * fetchPair and always allows expired loaders.
     */
    AdLoader[] getLoaders(String cacheKey, @Nullable String upstreamPositionId, @Nullable String upstreamPoolName,
            @Nullable AdLoader replacement, boolean allowFallback);

    AdLoader getLoader(String cacheKey, @Nullable String upstreamPositionId, @Nullable String upstreamPoolName);

    AdLoader getOrCreateLoader(String cacheKey, @Nullable String upstreamPositionId, @Nullable String upstreamPoolName,
            @Nullable AdLoader replacement, boolean allowFallback, boolean allowExpired);

    boolean containsWorker(String adWorkerUid, String cacheKey);

    boolean hasLoader(String cacheKey, @Nullable String upstreamPositionId, @Nullable String upstreamPoolName);

    void putLoader(String cacheKey, AdLoader loader);

    AdLoader getAvailableLoader(String cacheKey, @Nullable String upstreamPositionId, @Nullable String upstreamPoolName,
            boolean allowExpired);
}
