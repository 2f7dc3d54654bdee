/*
 * Keeps StatisticsAdBean records in memory, keyed by string, behind a lazily created shared
 * instance; nothing is persisted.
 */
package com.xm.ark.adcore.ad.loader.cache;

import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.xm.ark.adcore.ad.statistics.bean.StatisticsAdBean;

/**
 * 广告日志
 */
public class StatisticsAdBeanCache {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static StatisticsAdBeanCache instance;

    /**
     * Gson's LinkedTreeMap keeps entries in insertion order.
     */
    private LinkedTreeMap<String, StatisticsAdBean> beans = new LinkedTreeMap<>();

    /**
     * The constructor is public, so separate instances with their own maps can exist alongside the
     * shared one.
     */
    public StatisticsAdBeanCache() {
    }

    public static StatisticsAdBeanCache getInstance() {
        if (instance == null) {
            synchronized (StatisticsAdBeanCache.class) {
                if (instance == null) {
                    instance = new StatisticsAdBeanCache();
                }
            }
        }
        return instance;
    }

    /**
     * A null or empty key returns null without touching the map.
     */
    public StatisticsAdBean getBean(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return beans.get(key);
    }

    public void putBean(String key, StatisticsAdBean bean) {
        beans.put(key, bean);
    }

}
