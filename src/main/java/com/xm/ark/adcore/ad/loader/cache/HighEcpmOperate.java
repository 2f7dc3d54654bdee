/*
 * Declares the high-eCPM pool operations on top of ICacheOperate; lookups take only a cache key
 * and flags, with no position id or pool name.
 */
package com.xm.ark.adcore.ad.loader.cache;

import androidx.annotation.Nullable;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xmiles.step_xmiles.StringLookup;

/**
 * 高ECPM缓存池操作接口
 */
public interface HighEcpmOperate extends ICacheOperate {

    String PREFIX_B = StringLookup.get("");

    /**
     * Returns several loaders in an array rather than one.
     */
    AdLoader[] getLoaders(String cacheKey, @Nullable AdLoader replacement, boolean allowFallback);

    void putLoader(String cacheKey, AdLoader loader);


    void putHighEcpmLoader(String cacheKey, AdLoader adLoader);


    boolean hasLoader(String cacheKey);

    AdLoader getLoader(String cacheKey, boolean allowExpired);

    AdLoader getOrCreateLoader(String cacheKey, @Nullable AdLoader replacement, boolean allowFallback,
            boolean allowExpired);

}
