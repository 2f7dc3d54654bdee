/*
 * Stores ad configuration and ad show statistics as fastjson JSON strings in MMKV stores, and
 * keeps a memory copy of AdData in a ConcurrentHashMap. Save methods serialize a bean and encode
 * it under a fixed key. The three statistics savers do this on a background executor, config
 * savers run on the caller's thread, and saveAdData updates memory first and writes to disk later.
 * Readers decode and parse, report most parse failures as an ErrorLogBean through ErrorReporter,
 * and the statistics readers never return null. The global config is stored twice, raw and wrapped
 * in GlobalConfigCache, and only the wrapper is used for the expiry check.
 */
package com.xm.ark.adcore.ad.loader.cache;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.tencent.mmkv.MMKV;
import com.xm.ark.adcore.ad.data.AdData;
import com.xm.ark.adcore.ad.data.HighEcpmPositionConfigBean;
import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.config.AdSourceIDConfig;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;
import com.xm.ark.adcore.ad.statistics.bean.ErrorLogBean;
import com.xm.ark.adcore.utils.common.MmkvUtils;
import com.xm.ark.base.utils.thread.CommonCachedExecutors;
import com.xm.ark.base.utils.thread.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ErrorReporter;
import unnamed.StringEncoder;

import static com.xmiles.step_xmiles.StringLookup.lookup;

/**
 * 广告配置项缓存
 */
public class AdConfigCache {

    public static final String unusedKey;

    /**
     * MMKV store holding one PositionConfigBean JSON per position, keyed by the position ID
     * itself.
     */
    private static final String positionStoreName;
    /**
     * 广告配置缓存MMkv
     */
    private static final String cacheStoreName;
    /**
     * Key for the raw GlobalConfigBean JSON inside the cacheStoreName store.
     */
    private static final String globalConfigKey;
    /**
     * Key for the GlobalConfigCache wrapper written by cacheGlobalConfig and read for the expiry
     * check.
     */
    private static final String globalConfigCacheKey;
    /**
     * Used both as the store name and as the single key inside that store, so the whole source map
     * lives in one entry.
     */
    private static final String sourceMapStoreName;
    private static final String adSourceIdListKey;
    private static final String highEcpmConfigKey;


    //用于记录广告展示统计
    private static final String positionStatsKey;   //广告位当前已经展示过的数量

    //记录展示的广告类型的统计
    private static final String typeStatsKey;       //广告类型的展示数量

    //记录展示的广告源的的统计
    private static final String sourceStatsKey;     //广告源的展示数量

    /**
     * 广告数据模块
     */
    public static final String adDataStoreName;
    /**
     * The same key is used in the MMKV ad-data store and in memoryCache, so both layers hold one
     * AdData under one name.
     */
    private static final String adDataKey;
    /**
     * Key for the time of the last persisted AdData write, in UTC milliseconds.
     */
    public static final String adDataTimeKey;

    public static final String spareKey;

    /**
     * 内存模块
     */
    private static final Map<String, Object> memoryCache = new ConcurrentHashMap<>();

    static {
        // Every key and store name is resolved through lookup once, when the class is first
        // loaded, before any method below can run.
        unusedKey = lookup("");
        positionStoreName = lookup("");
        cacheStoreName = lookup("");
        globalConfigKey = lookup("");
        globalConfigCacheKey = lookup("");
        sourceMapStoreName = lookup("");
        adSourceIdListKey = lookup("");
        highEcpmConfigKey = lookup("");
        positionStatsKey = lookup("");
        typeStatsKey = lookup("");
        sourceStatsKey = lookup("");
        adDataStoreName = lookup("");
        adDataKey = lookup("");
        adDataTimeKey = lookup("");
        spareKey = lookup("");
    }


    /**
     * Kept in memory only: registrations are not persisted and start empty in each process.
     */
    private static final Set<String> registeredPositionIds = new HashSet<>();

    public static void registerPosition(String positionId) {
        registeredPositionIds.add(positionId);
    }

    /**
     * Serialization and the write both run inside the executor task, so the caller returns at once
     * and any change made to stats before the task runs is included; failures are dropped without
     * a report.
     */
    public static void saveTypeStats(TypeShowStats stats) {
        CommonCachedExecutors.runInThread(() -> {
            try {
                MmkvUtils.getMmkv(cacheStoreName).encode(typeStatsKey, JSON.toJSONString(stats));
            } catch (Exception e) {
            }
        });
    }


    /**
     * Returns null when nothing is stored for the ID or when parsing fails; a parse failure is
     * reported together with the ID and the raw string. A non-null result is marked with
     * setConfigFromCache(true).
     */
    public static PositionConfigBean getPositionConfig(String positionId) {
        String value = null;
        PositionConfigBean result = null;
        try {
            value = MmkvUtils.getMmkv(positionStoreName).decodeString(positionId, null);
            if (value == null) {
                return null;
            }
            result = JSON.parseObject(value, PositionConfigBean.class);
        } catch (Exception e) {
            ErrorLogBean bean = new ErrorLogBean();
            bean.key = positionId;
            bean.value = value;
            bean.tag = lookup("");
            ErrorReporter.report(bean);
        }
        if (result != null) {
            result.setConfigFromCache(true);
        }
        return result;
    }


    /**
     * Runs on the caller's thread and replaces the whole stored map; errors are swallowed.
     */
    public static void saveSourceMap(Map<String, String> data) {
        try {
            MmkvUtils.getMmkv(sourceMapStoreName).encode(sourceMapStoreName, JSON.toJSONString(data));
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same guard as saveGlobalConfig, so a null or empty payload never overwrites a
     * wrapper that is already stored.
     */
    private static void cacheGlobalConfig(GlobalConfigBean data) {
        if (data == null || data.configs == null || data.configs.isEmpty()) {
            return;
        }
        // The wrapper's isExpired is what isGlobalConfigExpired checks.
        GlobalConfigCache global = new GlobalConfigCache(data);
        try {
            MmkvUtils.getMmkv(cacheStoreName).encode(globalConfigCacheKey, JSON.toJSONString(global));
        } catch (Exception e) {
        }
    }

    /**
     * Checks memoryCache first and only reads MMKV on a miss. Returns null when nothing is stored
     * or when parsing fails, and only a failure is reported.
     */
    public static AdData getAdData() {
        Object obj = memoryCache.get(adDataKey);
        if (obj instanceof AdData) {
            return (AdData) obj;
        }
        String adDataStr = null;
        AdData adData = null;
        try {
            adDataStr = MmkvUtils.getMmkv(adDataStoreName).decodeString(adDataKey, null);
            adData = JSON.parseObject(adDataStr, AdData.class);
        } catch (Exception e) {
            ErrorLogBean bean = new ErrorLogBean();
            bean.value = adDataStr;
            bean.tag = lookup("");
            ErrorReporter.report(bean);
        }
        // Only successful parses are kept in memory, so after a miss or a failure the next call
        // reads MMKV again.
        if (adData != null) {
            memoryCache.put(adDataKey, adData);
        }
        return adData;
    }

    public static void savePositionStats(PositionShowStats positionStats) {
        CommonCachedExecutors.runInThread(() -> {
            try {
                MmkvUtils.getMmkv(cacheStoreName).encode(positionStatsKey, JSON.toJSONString(positionStats));
            } catch (Exception e) {
            }
        });
    }

    /**
     * Never returns null: if the entry is missing, empty or cannot be parsed, a new object stamped
     * with the current time is returned. An empty string skips parsing, and only a parse exception
     * is reported.
     */
    @NonNull
    public static PositionShowStats getPositionStats() {
        PositionShowStats stats = null;
        String logValue = null;
        try {
            logValue = MmkvUtils.getMmkv(cacheStoreName).decodeString(positionStatsKey);
            if (!TextUtils.isEmpty(logValue)) {
                stats = JSON.parseObject(logValue, PositionShowStats.class);
            }
        } catch (Exception e) {
            ErrorLogBean bean = new ErrorLogBean();
            bean.value = logValue;
            bean.tag = lookup("");
            ErrorReporter.report(bean);
        }
        if (stats == null) {
            stats = new PositionShowStats();
            stats.creationTime = System.currentTimeMillis();
            stats.adPositionCurrentShowCounts = new ConcurrentHashMap<>();
        }
        // Stored JSON without the map field still parses, so the map is filled in here as well and
        // callers need no null checks.
        if (stats.adPositionCurrentShowCounts == null) {
            stats.adPositionCurrentShowCounts = new ConcurrentHashMap<>();
        }
        return stats;
    }

    /**
     * Same background write as saveTypeStats, for the per-source counts.
     */
    public static void saveSourceStats(SourceShowStats sourceStats) {
        CommonCachedExecutors.runInThread(() -> {
            try {
                MmkvUtils.getMmkv(cacheStoreName).encode(sourceStatsKey, JSON.toJSONString(sourceStats));
            } catch (Exception e) {
            }
        });
    }


    /**
     * Returns null when the wrapper is absent or cannot be parsed; unlike most readers here,
     * errors are swallowed without a report.
     */
    public static GlobalConfigCache getGlobalConfigCache() {
        GlobalConfigCache data = null;
        try {
            data = JSON.parseObject(MmkvUtils.getMmkv(cacheStoreName).decodeString(globalConfigCacheKey), GlobalConfigCache.class);
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * A missing or unreadable wrapper counts as expired, so a first run and a corrupted entry both
     * return true.
     */
    public static boolean isGlobalConfigExpired() {
        GlobalConfigCache cache = getGlobalConfigCache();
        return cache == null || cache.isExpired();
    }

    /**
     * Never returns null, like getPositionStats, and fills each of the three maps separately when
     * it is null. Unlike getPositionStats, it passes even an empty string to the parser.
     */
    public static TypeShowStats getTypeStats() {
        TypeShowStats stats = null;
        String logValue = null;
        try {
            logValue = MmkvUtils.getMmkv(cacheStoreName).decodeString(typeStatsKey);
            stats = JSON.parseObject(logValue, TypeShowStats.class);
        } catch (Exception e) {
            ErrorLogBean bean = new ErrorLogBean();
            bean.value = logValue;
            bean.tag = lookup("");
            ErrorReporter.report(bean);
        }
        if (stats == null) {
            stats = new TypeShowStats();
            stats.creationTime = System.currentTimeMillis();
            stats.todayTypeShowCounts = new ConcurrentHashMap<>();
            stats.todayTypeShowCountsExcludeBingomobi = new ConcurrentHashMap<>();
            stats.totalTypeShowCounts = new ConcurrentHashMap<>();
        }
        if (stats.todayTypeShowCounts == null) {
            stats.todayTypeShowCounts = new ConcurrentHashMap<>();
        }
        if (stats.totalTypeShowCounts == null) {
            stats.totalTypeShowCounts = new ConcurrentHashMap<>();
        }
        if (stats.todayTypeShowCountsExcludeBingomobi == null) {
            stats.todayTypeShowCountsExcludeBingomobi = new ConcurrentHashMap<>();
        }
        return stats;
    }


    /**
     * Only checks that a non-empty string is stored in MMKV. It does not parse it or look at
     * memoryCache, so it can return false while a saveAdData write is still waiting on the work
     * thread.
     */
    public static boolean hasAdData() {
        String adDataStr = null;
        try {
            adDataStr = MmkvUtils.getMmkv(adDataStoreName).decodeString(adDataKey, null);
            return !TextUtils.isEmpty(adDataStr);
        } catch (Exception e) {
            ErrorLogBean bean = new ErrorLogBean();
            bean.value = adDataStr;
            bean.tag = lookup("");
            ErrorReporter.report(bean);
            return false;
        }
    }


    /**
     * Writes on the caller's thread; errors are swallowed.
     */
    public static void saveHighEcpmConfig(HighEcpmPositionConfigBean config) {
        try {
            MMKV mmkv = MmkvUtils.getMmkv(cacheStoreName);
            String value = JSON.toJSONString(config);
            mmkv.encode(highEcpmConfigKey, value);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when nothing is stored or parsing fails; only a parse failure is reported.
     */
    public static HighEcpmPositionConfigBean getHighEcpmConfig() {
        HighEcpmPositionConfigBean config = null;
        String value = null;
        try {
            value = MmkvUtils.getMmkv(cacheStoreName).decodeString(highEcpmConfigKey, null);
            config = JSON.parseObject(value, HighEcpmPositionConfigBean.class);
        } catch (Exception e) {
            ErrorLogBean bean = new ErrorLogBean();
            bean.value = value;
            bean.tag = lookup("");
            ErrorReporter.report(bean);
        }
        return config;
    }


    /**
     * Returns getStgId() only when a cached config exists and its getLimitStg() is empty. A
     * non-empty getLimitStg(), or no cached config, gives null.
     */
    public static String getStrategyId(String positionId) {
        PositionConfigBean bean = getPositionConfig(positionId);
        if (bean != null && TextUtils.isEmpty(bean.getLimitStg())) {
            return bean.getStgId();
        }
        return null;
    }

    /**
     * Reads back the map written by saveSourceMap, typed through a TypeReference as a HashMap;
     * returns null when absent or on failure.
     */
    public static Map<String, String> getSourceMap() {
        String value = null;
        Map<String, String> map = null;
        try {
            value = MmkvUtils.getMmkv(sourceMapStoreName).decodeString(sourceMapStoreName, null);
            map = JSON.parseObject(value, new TypeReference<HashMap<String, String>>() {
            });
        } catch (Exception e) {
            ErrorLogBean bean = new ErrorLogBean();
            bean.value = value;
            bean.tag = lookup("");
            ErrorReporter.report(bean);
        }
        return map;
    }


    /**
     * Null or empty input is ignored, so the value already stored is kept. Otherwise the text is
     * passed through StringEncoder.encode and stored under adSourceIdListKey.
     */
    public static void saveEncodedValue(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            MmkvUtils.getMmkv(cacheStoreName).encode(adSourceIdListKey, StringEncoder.encode(data));
        } catch (Exception e) {
        }
    }


    /**
     * Never returns null, like getPositionStats, and fills in the per-source map when it is
     * missing.
     */
    public static SourceShowStats getSourceStats() {
        SourceShowStats stats = null;
        String logValue = null;
        try {
            logValue = MmkvUtils.getMmkv(cacheStoreName).decodeString(sourceStatsKey);
            stats = JSON.parseObject(logValue, SourceShowStats.class);
        } catch (Exception e) {
            ErrorLogBean bean = new ErrorLogBean();
            bean.value = logValue;
            bean.tag = lookup("");
            ErrorReporter.report(bean);
        }
        if (stats == null) {
            stats = new SourceShowStats();
            stats.creationTime = System.currentTimeMillis();
            stats.todaySourcesShowCounts = new ConcurrentHashMap<>();
        }
        if (stats.todaySourcesShowCounts == null) {
            stats.todaySourcesShowCounts = new ConcurrentHashMap<>();
        }
        return stats;
    }


    public static boolean isRegisteredPosition(String positionId) {
        return registeredPositionIds.contains(positionId);
    }

    /**
     * Stores the raw bean and then the expiry wrapper. The raw write's exception is caught first,
     * so a failed raw write does not stop the wrapper write.
     */
    public static void saveGlobalConfig(GlobalConfigBean data) {
        if (data == null || data.configs == null || data.configs.isEmpty()) {
            return;
        }
        try {
            MMKV mmkv = MmkvUtils.getMmkv(cacheStoreName);
            mmkv.encode(globalConfigKey, JSON.toJSONString(data));
        } catch (Exception e) {
        }
        cacheGlobalConfig(data);
    }


    /**
     * Overwrites the entry for positionId on the caller's thread; getPositionConfig reads it back.
     */
    public static void savePositionConfig(String positionId, PositionConfigBean config) {
        try {
            MmkvUtils.getMmkv(positionStoreName).encode(positionId, JSON.toJSONString(config));
        } catch (Exception e) {
        }
    }


    /**
     * Always returns a map, which is empty when nothing is stored or reading fails. Entries are
     * keyed by the upper-cased platform: elements with platforms "abc" and "ABC" both map to
     * "ABC", and the later element in the list wins. Elements with no platform are skipped.
     */
    public static Map<String, AdSourceIDConfig> getAdSourceIdConfigs() {
        Map<String, AdSourceIDConfig> configMap = new HashMap<>();
        try {
            List<AdSourceIDConfig> list = JSON.parseArray(MmkvUtils.getMmkv(cacheStoreName).decodeString(adSourceIdListKey), AdSourceIDConfig.class);
            if (list != null) {
                for (AdSourceIDConfig adSourceIDConfig : list) {
                    String key = adSourceIDConfig.platform;
                    if (key == null) {
                        continue;
                    }
                    configMap.put(key.toUpperCase(), adSourceIDConfig);
                }
            }
        } catch (Exception e) {
        }
        return configMap;
    }


    /**
     * Returns the raw bean written by saveGlobalConfig, or null when absent or unparsable; a parse
     * failure is reported.
     */
    public static GlobalConfigBean getGlobalConfig() {
        String value = null;
        GlobalConfigBean data = null;
        try {
            value = MmkvUtils.getMmkv(cacheStoreName).decodeString(globalConfigKey, null);
            data = JSON.parseObject(value, GlobalConfigBean.class);
        } catch (Exception e) {
            ErrorLogBean bean = new ErrorLogBean();
            bean.value = value;
            bean.tag = lookup("");
            ErrorReporter.report(bean);
        }
        return data;
    }


    /**
     * Does nothing unless the data has at least one auto strategy. The memory copy is set right
     * away, so getAdData sees it immediately. Serialization, the MMKV write and the timestamp run
     * later on the global work thread, and if that write fails only the memory copy holds the new
     * data.
     */
    public static void saveAdData(final AdData adData) {
        if (adData == null || adData.getAutoStrategies() == null || adData.getAutoStrategies().isEmpty()) {
            return;
        }
        memoryCache.put(adDataKey, adData);
        ThreadUtils.runInGlobalWorkThread(() -> {
            try {
                MMKV mmkv = MmkvUtils.getMmkv(adDataStoreName);
                String value = JSON.toJSONString(adData);
                mmkv.encode(adDataKey, value);
                // 保存广告数据最近更新时间
                mmkv.encode(adDataTimeKey, System.currentTimeMillis()); // 缓存时间均为utc毫秒
            } catch (Exception e) {
                e.printStackTrace();
                lookup("");
                String message = lookup("") + e;
            } finally {
                lookup("");
                lookup("");
            }
        });
    }



    /**
     * Per-type show counts with Integer keys. The JSONField names set the keys in the stored JSON,
     * so the Java fields can be renamed without breaking saved data, but changing the annotation
     * names would break it.
     */
    public static class TypeShowStats {
        @JSONField(name = "todayTypeShowCountMap")
        public ConcurrentHashMap<Integer, Integer> todayTypeShowCounts;
        @JSONField(name = "todayTypeShowCountMapExcludeBingomobi")
        public ConcurrentHashMap<Integer, Integer> todayTypeShowCountsExcludeBingomobi;
        @JSONField(name = "totalTypeShowCountMap")
        public ConcurrentHashMap<Integer, Integer> totalTypeShowCounts;
        @JSONField(name = "creationTime")
        public long creationTime;

        public TypeShowStats() {
        }

    }


    /**
     * Show counts keyed by position ID, plus the time the record was created.
     */
    public static class PositionShowStats {
        @JSONField(name = "adPositionCurrentShowCountMap")
        public ConcurrentHashMap<String, Integer> adPositionCurrentShowCounts;
        @JSONField(name = "creationTime")
        public long creationTime;

        public PositionShowStats() {
        }
    }


    /**
     * Show counts per source for the current day, keyed by string, plus the time the record was
     * created.
     */
    public static class SourceShowStats {
        @JSONField(name = "todaySourcesShowCountMap")
        public ConcurrentHashMap<String, Integer> todaySourcesShowCounts;
        @JSONField(name = "creationTime")
        public long creationTime;

        public SourceShowStats() {
        }
    }
}
