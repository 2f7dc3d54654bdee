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

    @Override
    protected boolean isSortedMode() {
        return false;
    }

    @Override
    protected void onPoolEmpty(int restCount) {
        StringLookup.get("");
        LoaderManager.getInstance().loadBottomAds();
    }

    @Override
    public AdLoader findLoader(String cacheKey, String targetSession, int maxScan) {
        return findBySession(StringLookup.get("") + cacheKey, targetSession, maxScan);
    }

    @Override
    public int getLoaderCount(String cacheKey, boolean poolCache) {
        return countAvailable(StringLookup.get("") + cacheKey, poolCache);
    }

    @Override
    public void addLoader(String cacheKey, AdLoader loader) {
        putBottomLoader(cacheKey, loader);
    }

    @Override
    public void copyPoolFrom(String cacheKey, ICacheOperate newNode) {
        addToPool(StringLookup.get("") + cacheKey, newNode.getPoolItems(cacheKey));
    }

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
    public AdLoader getLoader(String cacheKey, boolean poolCache) {
        return fetchFromPool(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setLoader(null)
                .setAllowFallback(false)
                .setAllowExpired(poolCache)
                .build());
    }

    @Override
    public void putLoader(String cacheKey, AdLoader adLoader) {
        removeFromPool(StringLookup.get("") + cacheKey, adLoader);
    }

    @Override
    public AdLoader[] getLoaders(String cacheKey, @Nullable AdLoader loader, boolean freshness) {
        return fetchPair(CacheRequest.Builder.create(StringLookup.get("") + cacheKey)
                .setPreferCache(true)
                .setLoader(loader)
                .setAllowFallback(freshness)
                .setAllowExpired(true)
                .build());
    }

    @Override
    public String dumpPool(String unitTag) {
        String cacheKey = StringLookup.get("") + unitTag;
        StringBuilder sb = new StringBuilder(StringLookup.get(""));
        NavigableSet<CacheItem> loaders = cachePools.get(cacheKey);
        if (loaders != null) {
            sb.append(StringLookup.get("")).append(cacheKey).append(StringLookup.get(""));
            for (CacheItem item : loaders) {
                sb.append(item.loader.getPositionId()).append(StringLookup.get(""));
            }
        }
        return sb.toString();
    }

    @Override
    public AdLoader getOrReplaceLoader(String unitTag, @Nullable AdLoader adLoader, boolean allowFallback,
            boolean allowExpired) {
        return fetchFromPool(CacheRequest.Builder.create(StringLookup.get("") + unitTag)
                .setPreferCache(true)
                .setLoader(adLoader)
                .setAllowFallback(allowFallback)
                .setAllowExpired(allowExpired)
                .build());
    }

    public BottomAdCache(String s) {
        super(s);
    }

}
