/*
 * Wraps the global config with a save time, so it can be treated as stale after a day.
 */
package com.xm.ark.adcore.ad.loader.cache;

import com.alibaba.fastjson.annotation.JSONField;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;

import java.util.concurrent.TimeUnit;

/**
 * The global config with the time it was saved.
 */
public class GlobalConfigCache extends GlobalConfigBean {

    private static final long LIFETIME = TimeUnit.DAYS.toMillis(1);

    public long cacheTime;

    public GlobalConfigCache() {
    }

    /**
     * Shares the source's map and frequency config rather than copying them, and stamps the
     * wall-clock time.
     */
    public GlobalConfigCache(GlobalConfigBean data) {
        configs = data.configs;
        adFrequencyConfig = data.adFrequencyConfig;
        cacheTime = System.currentTimeMillis();
    }

    /**
     * Kept out of fastjson output, so no expired property is written.
     */
    @JSONField(serialize = false)
    public boolean isExpired() {
        return System.currentTimeMillis() - cacheTime > LIFETIME;
    }
}
