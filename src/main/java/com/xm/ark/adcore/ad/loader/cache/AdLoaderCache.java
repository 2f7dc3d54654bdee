/*
 * Declares a keyed store of AdLoader objects: loaders are put, fetched, replaced, counted and
 * removed by key. Boolean flags choose whether expired loaders count and whether a fallback may be
 * used.
 */
package com.xm.ark.adcore.ad.loader.cache;

import androidx.annotation.Nullable;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xmiles.step_xmiles.StringLookup;

/**
 * 广告加载器缓存容器接口
 */
public interface AdLoaderCache extends ICacheOperate {

    /**
     * Constant key resolved through lookup when the interface is initialized.
     */
    String defaultKey = StringLookup.lookup("");

    AdLoader getOrReplaceLoader(String key, @Nullable AdLoader newLoader, boolean allowFallback, boolean allowExpired);

    AdLoader getLoader(String key, boolean allowExpired);

    void putLoader(String key, AdLoader loader);

    /**
     * 返回仓库中的所有加载器
     * @return 仓库中的所有加载器
     */
    AdLoader[] getLoaders(String key, @Nullable AdLoader newLoader, boolean allowFallback);

    int getLoaderCount(String key, boolean allowExpired);

    AdLoader removeLoader(String key);

}
