/*
 * Builds ad loaders and saves ad configuration for the cache and worker tests. Every loader made
 * here shares SOURCE, which answers no load or show call. savePosition and saveGlobalConfig write
 * through AdConfigCache, so the code under test reads them as saved config.
 */
package com.xm.ark.adcore.ad.loader.cache;

import android.app.Activity;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.listener.SimpleAdListener;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;
import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Ads for the pool tests, of a network that is never asked. */
public final class TestAds {

    /**
     * The load and show bodies are empty, so a listener passed to them is never called.
     */
    static final AdSource SOURCE = new AdSource() {
        @Override
        public String getSourceType() {
            return "test";
        }

        @Override
        public void loadAd(AdLoader loader, SimpleAdListener callback) {
        }

        @Override
        public void showAd(Activity activity, AdLoader loader, AdWorkerParams params, SimpleAdListener listener) {
        }
    };

    /**
     * With a null worker the loader gets a null cache key, and its third argument is s- plus the
     * code, so code same-3 gives s-same-3.
     */
    public static AdLoader ad(AdWorker worker, String code, double ecpm, int priority, int cacheMinutes) {
        PositionConfigBean.PositionConfigItem item = new PositionConfigBean.PositionConfigItem();
        item.adId = code;
        item.adType = 1;
        item.ecpm = ecpm;
        item.priority = priority;
        item.cacheMinutes = cacheMinutes;
        return new AdLoader(worker, worker != null ? worker.getCacheKey() : null, "s-" + code, SOURCE, item);
    }

    public static AdLoader ad(String code, double ecpm) {
        // Shorthand with no worker, priority 1 and a 30 minute cache.
        return ad(null, code, ecpm, 1, 30);
    }

    /** Saves a global config of these named settings (name, value, name, value...). */
    public static GlobalConfigBean saveGlobalConfig(String... settings) {
        GlobalConfigBean config = new GlobalConfigBean();
        config.configs = new HashMap<>();
        // Reads the settings two at a time as name-value pairs; an odd count makes the last
        // settings[i + 1] throw ArrayIndexOutOfBoundsException, so (a, 1, b) fails on b.
        for (int i = 0; i < settings.length; i += 2) {
            config.configs.put(settings[i], settings[i + 1]);
        }
        AdConfigCache.saveGlobalConfig(config);
        return config;
    }

    /** Saves a position whose ad codes are of this platform, one a price, ids code-0, code-1... */
    public static void savePosition(String position, String platform, double... ecpms) {
        List<PositionConfigBean.PositionConfigItem> items = new ArrayList<>();
        for (double ecpm : ecpms) {
            PositionConfigBean.PositionConfigItem item = new PositionConfigBean.PositionConfigItem();
            item.adPlatform = platform;
            // The id is taken before the add, so ecpms (10, 20) give code-0 at 10 and code-1 at
            // 20.
            item.adId = "code-" + items.size();
            item.ecpm = ecpm;
            item.priority = 1;
            items.add(item);
        }
        PositionConfigBean config = new PositionConfigBean();
        config.setAdConfig(items);
        AdConfigCache.savePositionConfig(position, config);
    }
}
