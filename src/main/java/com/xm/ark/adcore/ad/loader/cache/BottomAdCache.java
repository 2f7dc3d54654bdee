/*
 * Holds fallback ad loaders in an unsorted AdPoolCache pool and asks LoaderManager to load more
 * when the pool reports empty. Each method puts a string from StringLookup in front of cacheKey
 * and maps onto a pool helper. Most go through a CacheRequest whose flags steer fetchFromPool or
 * fetchPair. Loaders enter via addLoader, putBottomLoader or copyPoolFrom and leave via
 * removeLoader and the getters.
 */
package com.xm.ark.adcore.ad.loader.cache;

import androidx.annotation.Nullable;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.LoaderManager;
import com.xmiles.step_xmiles.StringLookup;

import java.util.NavigableSet;
import java.util.Set;

/**
 * 兜底广告加载器
 */
public final class BottomAdCache extends AdPoolCache implements AdLoaderCache {

    /**
     * Appends a looked-up suffix to the inherited keyPrefix; the scene constructor below does not.
     */
    public BottomAdCache() {
        super();
        this.keyPrefix += StringLookup.get("");
    }

    @Override
    public Set<CacheItem> getPoolItems(String cacheKey) {
        return peekPool(StringLookup.get("") + cacheKey);
    }

    public void putBottomLoader(String cacheKey, AdLoader adLoader) {
        adLoader.setBottomAdPoolCache();
        cacheLoader(StringLookup.get("") + cacheKey, adLoader);
    }

    /**
     * Overrides the sorted-mode flag of AdPoolCache with false for this pool.
     */
    @Override
    protected boolean isSortedMode() {
        return false;
    }

    /**
     * Asks LoaderManager to load bottom ads whenever the pool reports empty, whatever the position
     * type.
     */
    @Override
    protected void onPoolEmpty(int positionType) {
        StringLookup.get("");
        LoaderManager.getInstance().loadBottomAds();
    }

    @Override
    public AdLoader findLoader(String cacheKey, String sessionId, int promoteMode) {
        return findBySession(StringLookup.get("") + cacheKey, sessionId, promoteMode);
    }

    @Override
    public int getLoaderCount(String cacheKey, boolean allowExpired) {
        return countAvailable(StringLookup.get("") + cacheKey, allowExpired);
    }

    @Override
    public void addLoader(String cacheKey, AdLoader loader) {
        putBottomLoader(cacheKey, loader);
    }

    /**
     * Reads the other cache's items with the bare key, since each getPoolItems shown adds its own
     * prefix, and adds them under this cache's prefixed key.
     */
    @Override
    public void copyPoolFrom(String cacheKey, ICacheOperate other) {
        addToPool(StringLookup.get("") + cacheKey, other.getPoolItems(cacheKey));
    }

    /**
     * Unlike getLoader, this sets preferCache false and always allows both fallback and expired
     * loaders.
     */
    @Override
    public AdLoader removeLoader(String cacheKey) {
        return fetchFromPool(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(false)
                .setLoader(null)
                .setAllowFallback(true)
                .setAllowExpired(true)
                .build());
    }

    @Override
    public AdLoader getLoader(String cacheKey, boolean allowExpired) {
        return fetchFromPool(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setLoader(null)
                .setAllowFallback(false)
                .setAllowExpired(allowExpired)
                .build());
    }

    /**
     * Passes the loader to removeFromPool, not cacheLoader.
     */
    @Override
    public void putLoader(String cacheKey, AdLoader adLoader) {
        removeFromPool(StringLookup.get("") + cacheKey, adLoader);
    }

    @Override
    public AdLoader[] getLoaders(String cacheKey, @Nullable AdLoader loader, boolean allowFallback) {
        return fetchPair(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setLoader(loader)
                .setAllowFallback(allowFallback)
                .setAllowExpired(true)
                .build());
    }

    /**
     * An absent pool yields only the looked-up header.
     */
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

    @Override
    public AdLoader getOrReplaceLoader(String cacheKey, @Nullable AdLoader adLoader, boolean allowFallback,
            boolean allowExpired) {
        return fetchFromPool(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setLoader(adLoader)
                .setAllowFallback(allowFallback)
                .setAllowExpired(allowExpired)
                .build());
    }

    /**
     * Passes scene to AdPoolCache and leaves keyPrefix as the superclass sets it.
     */
    public BottomAdCache(String scene) {
        super(scene);
    }

}
