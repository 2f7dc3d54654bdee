/*
 * Global config as the backend sends it: named setting strings and frequency rules, saved and read
 * back through AdConfigCache.
 */
package com.xm.ark.adcore.ad.loader.config;

import java.util.List;
import java.util.Map;

/**
 * The SDK's global config, as the back end sends it.
 */
public class GlobalConfigBean {

    /**
     * Named settings, read through {@link AdConfig}.
     */
    public Map<String, String> configs;

    public AdFrequencyConfig adFrequencyConfig;

    public static class AdFrequencyConfig {

        public List<PositionEcpmConfig> ecpmConfigs;

        /**
         * How long an ad stays in its pool before it may be offered again
         */
        public int cacheIntervalMinutes;
    }

    /**
     * One minimum ecpm for one position type; both fields are 0 when unset.
     */
    public static class PositionEcpmConfig {

        public int positionType;

        public double minEcpm;
    }
}
