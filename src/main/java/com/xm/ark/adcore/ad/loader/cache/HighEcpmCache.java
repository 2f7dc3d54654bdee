/*
 * Holds loaders for the high-eCPM pool in AdPoolCache and implements HighEcpmOperate on top of it.
 * Every method puts a string from StringLookup in front of cacheKey before calling the pool
 * helpers, so the key used to store a loader matches the key used to read it. Loaders enter via
 * addLoader, putHighEcpmLoader or copyPoolFrom and leave via the getters, which set flags on a
 * CacheRequest.
 */
package com.xm.ark.adcore.ad.loader.cache;

import androidx.annotation.Nullable;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xmiles.step_xmiles.StringLookup;

import java.util.Collection;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;

public final class HighEcpmCache extends AdPoolCache implements HighEcpmOperate {
    
    /**
     * Appends a looked-up suffix to keyPrefix; the scene constructor does not.
     */
    public HighEcpmCache() {
        super();
        this.keyPrefix += StringLookup.get("");
    }

    @Override
    public void addLoader(String cacheKey, AdLoader loader) {
        putHighEcpmLoader(cacheKey, loader);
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
     * Does nothing, so an empty high-eCPM pool triggers no reload, unlike the bottom cache.
     */
    @Override
    protected void onPoolEmpty(int positionType) {
    }

    @Override
    public Set<CacheItem> getPoolItems(String cacheKey) {
        return peekPool(StringLookup.get("") + cacheKey);
    }

    /**
     * Position id and pool name are set to null explicitly, and expired loaders are always
     * allowed.
     */
    @Override
    public AdLoader[] getLoaders(String cacheKey, @Nullable AdLoader loader, boolean allowFallback) {
        return fetchPair(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setPositionId(null)
                .setPoolName(null)
                .setLoader(loader)
                .setAllowFallback(allowFallback)
                .setAllowExpired(true)
                .build());
    }

    /**
     * The other cache applies its own prefix to the bare key; the items are added under this
     * cache's prefixed key.
     */
    @Override
    public void copyPoolFrom(String cacheKey, ICacheOperate other) {
        addToPool(StringLookup.get("") + cacheKey, other.getPoolItems(cacheKey));
    }

    @Override
    public String dumpPool(String cacheKey) {
        String poolKey = StringLookup.get("") + cacheKey;
        StringBuilder sb = new StringBuilder(StringLookup.get(""));
        NavigableSet<CacheItem> loaders = cachePools.get(poolKey);
        if (loaders != null) {
            sb.append(StringLookup.get("")).append(poolKey).append(StringLookup.get(""));
            for (CacheItem item : loaders) {
                sb.append(item.loader.getPositionId()).append(StringLookup.get(""));
            }
        }
        return sb.toString();
    }

    /**
     * Hands the loader to removeFromPool; storing is done by putHighEcpmLoader.
     */
    @Override
    public void putLoader(String cacheKey, AdLoader adLoader) {
        removeFromPool(StringLookup.get("") + cacheKey, adLoader);
    }

    @Override
    public void putHighEcpmLoader(String cacheKey, AdLoader adLoader) {
        // Marks the loader as a high-eCPM pool member before cacheLoader stores it.
        adLoader.setHighEcpmPoolCache();
        cacheLoader(StringLookup.get("") + cacheKey, adLoader);
    }

    @Override
    public boolean hasLoader(String cacheKey) {
        // Uses hasCached, where the ad-code cache uses hasAvailable.
        return hasCached(StringLookup.get("") + cacheKey);
    }

    /**
     * Same as getOrCreateLoader with no loader and allowFallback false.
     */
    @Override
    public AdLoader getLoader(String cacheKey, boolean allowExpired) {
        return fetchFromPool(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setLoader(null)
                .setAllowFallback(false)
                .setAllowExpired(allowExpired)
                .build());
    }

    @Override
    public AdLoader getOrCreateLoader(String cacheKey, @Nullable AdLoader adLoader, boolean allowFallback,
            boolean allowExpired) {
        return fetchFromPool(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setLoader(adLoader)
                .setAllowFallback(allowFallback)
                .setAllowExpired(allowExpired)
                .build());
    }

    public HighEcpmCache(String scene) {
        super(scene);
    }

}
