/*
 * Keeps ad loaders shared at ad-code level in AdPoolCache pools and turns each ad-code cache
 * operation into a CacheRequest or a pool helper call. Every method first puts a string from
 * StringLookup in front of the caller's cacheKey, so callers pass the bare key and the same
 * prefixed key reaches cacheLoader, fetchFromPool, fetchPair and the other helpers. Loaders go in
 * through addLoader or putAdCodeShareLoader, and the getters differ only in the request flags they
 * set.
 */
package com.xm.ark.adcore.ad.loader.cache;

import androidx.annotation.Nullable;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.config.AdConfig;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.CoreDebugSwitch;
import com.xmiles.step_xmiles.StringLookup;

import java.util.Collection;
import java.util.HashSet;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;

public final class AdCodeShareCache extends AdPoolCache implements AdCodeCacheOperate {

    /**
     * Appends a looked-up suffix to the keyPrefix inherited from AdPoolCache, once super() has
     * run.
     */
    public AdCodeShareCache() {
        super();
        this.keyPrefix += StringLookup.get("");
    }

    @Override
    public Set<CacheItem> getPoolItems(String cacheKey) {
        return peekPool(StringLookup.get("") + cacheKey);
    }

    /**
     * preferCache and allowExpired are always true here; only position id, pool name, loader and
     * fallback come from the arguments.
     */
    @Override
    public AdLoader[] getLoaders(String cacheKey, @Nullable String upstreamPositionId,
            @Nullable String poolName, @Nullable AdLoader loader, boolean allowFallback) {
        return fetchPair(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setPositionId(upstreamPositionId)
                .setPoolName(poolName)
                .setLoader(loader)
                .setAllowFallback(allowFallback)
                .setAllowExpired(true)
                .build());
    }

    /**
     * The only getter here that sets preferCache to false; loader stays null and allowFallback and
     * allowExpired stay false by the builder defaults.
     */
    @Override
    public AdLoader getLoader(String cacheKey, @Nullable String upstreamPositionId, @Nullable String poolName) {
        return fetchFromPool(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(false)
                .setPositionId(upstreamPositionId)
                .setPoolName(poolName)
                .build());
    }

    @Override
    public AdLoader getOrCreateLoader(String cacheKey, @Nullable String upstreamPositionId,
            @Nullable String poolName, @Nullable AdLoader replacement, boolean allowFallback, boolean allowExpired) {
        return fetchFromPool(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setPositionId(upstreamPositionId)
                .setPoolName(poolName)
                .setLoader(replacement)
                .setAllowFallback(allowFallback)
                .setAllowExpired(allowExpired)
                .build());
    }

    /**
     * Same as getOrCreateLoader but with no replacement loader and allowFallback left false.
     */
    @Override
    public AdLoader getAvailableLoader(String cacheKey, @Nullable String upstreamPositionId,
            @Nullable String poolName, boolean allowExpired) {
        return fetchFromPool(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setPositionId(upstreamPositionId)
                .setPoolName(poolName)
                .setAllowExpired(allowExpired)
                .build());
    }

    /**
     * Returns true only when a pool exists for the prefixed key and one of its items has a target
     * worker whose uid equals adWorkerUid. Before the scan, removeUsed runs on a non-empty pool,
     * and the items may also pass a zero-priority filter. A null cacheKey returns false at once.
     */
    @Override
    public boolean containsWorker(String adWorkerUid, String cacheKey) {
        if (cacheKey == null) {
            return false;
        }
        cacheKey = StringLookup.get("") + cacheKey;
        if (cachePools.containsKey(cacheKey)) {
            NavigableSet<CacheItem> items = cachePools.get(cacheKey);
            Set<CacheItem> candidates = items;
            if (candidates != null && !items.isEmpty()) {
                removeUsed(items);
            }
            if (CoreDebugSwitch.isDebugMode()) {
                String logText = StringLookup.get("") + cacheKey
                        + StringLookup.get("") + candidates.toString();
            }
            // When the config ignores zero priority, the scan uses a new set that skips every
            // loader whose getPriorityS() is 0. For a pool holding priorities 0 and 2, only the
            // priority-2 item is checked.
            if (AdConfig.getInstance().isIgnoreZeroPriority()) {
                candidates = new HashSet<>();
                for (CacheItem item : items) {
                    if (item.loader.getPriorityS() == 0) {
                        continue;
                    }
                    candidates.add(item);
                }
            }
            for (CacheItem node : candidates) {
                AdWorker worker = node.loader.getTargetWorker();
                if (worker != null && worker.getAdWorkerUid().equals(adWorkerUid)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasLoader(String cacheKey, @Nullable String upstreamPositionId,
            @Nullable String poolName) {
        // Delegates to hasAvailable, not hasCached, and passes position id and pool name through.
        return hasAvailable(StringLookup.get("") + cacheKey, upstreamPositionId, poolName);
    }

    /**
     * Despite the name, this hands the loader to removeFromPool on the prefixed key; adding goes
     * through addLoader.
     */
    @Override
    public void putLoader(String cacheKey, AdLoader adLoader) {
        removeFromPool(StringLookup.get("") + cacheKey, adLoader);
    }

    @Override
    public void addLoader(String cacheKey, AdLoader loader) {
        putAdCodeShareLoader(cacheKey, loader);
    }

    @Override
    public AdLoader findLoader(String cacheKey, String sessionId, int promoteMode) {
        return findBySession(StringLookup.get("") + cacheKey, sessionId, promoteMode);
    }

    @Override
    public Collection<? extends SortedSet<CacheItem>> getAllPools() {
        return allPools();
    }

    /**
     * 添加AdCode级别的广告加载者到共享缓存中
     * @param cacheKey     key
     * @param adLoader  广告加载器
     */
    public void putAdCodeShareLoader(String cacheKey, AdLoader adLoader) {
        // The loader is marked as an ad-code share pool member before cacheLoader stores it.
        adLoader.setAdCodeSharePoolCache();
        cacheLoader(StringLookup.get("") + cacheKey, adLoader);
    }

    /**
     * Starts from a looked-up header. Only when a pool exists for the prefixed key does it append
     * the key and each loader's position id with separators, so an absent pool yields the header
     * alone.
     */
    @Override
    public String dumpPool(String cacheKey) {
        StringBuilder sb = new StringBuilder(StringLookup.get(""));
        String poolKey = StringLookup.get("") + cacheKey;
        NavigableSet<CacheItem> loaders = cachePools.get(poolKey);
        if (loaders != null) {
            sb.append(StringLookup.get("")).append(poolKey).append(StringLookup.get(""));
            for (CacheItem item : loaders) {
                sb.append(item.loader.getPositionId()).append(StringLookup.get(""));
            }
        }
        return sb.toString();
    }

}
