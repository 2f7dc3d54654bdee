/*
 * Describes one position: strategy ids, whether it came from the cache, and its ad codes. AdWorker
 * and LoaderManager each turn every item into one AdLoader.
 */
package com.xm.ark.adcore.ad.data;

import java.util.List;

/**
 * The config of one ad position: its strategy and its ad codes.
 */
public class PositionConfigBean {

    private String stgId;

    private String limitStg;

    private boolean configFromCache;

    /**
     * May be null or empty; AdWorker then reports a failure and LoaderManager skips the position.
     */
    private List<PositionConfigItem> adConfig;

    public String getStgId() {
        return stgId;
    }

    public void setStgId(String stgId) {
        this.stgId = stgId;
    }

    public String getLimitStg() {
        return limitStg;
    }

    public void setLimitStg(String limitStg) {
        this.limitStg = limitStg;
    }

    public void setConfigFromCache(boolean configFromCache) {
        this.configFromCache = configFromCache;
    }

    public List<PositionConfigItem> getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(List<PositionConfigItem> adConfig) {
        this.adConfig = adConfig;
    }

    /**
     * One ad code of the position
     */
    public static class PositionConfigItem {

        /**
         * The ad platform that serves the code
         */
        public String adPlatform;

        /**
         * The code's id at its platform
         */
        public String adId;

        public String adPosId;

        /**
         * Read as the position type by AdLoader.getPositionType.
         */
        public int adType;

        /**
         * Read through AdLoader.getEcpm; CacheItem orders pooled ads by it, highest first.
         */
        public double ecpm;

        /**
         * 0 for a preloaded ad
         */
        public int priority;

        public int weight;

        public boolean bidding;

        public boolean multilevel;

        /**
         * How long a loaded ad may stay cached; 0 when it is not cached
         */
        public int cacheMinutes = 30;
    }
}
