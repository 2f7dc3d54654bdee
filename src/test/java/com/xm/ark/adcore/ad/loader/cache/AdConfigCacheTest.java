/*
 * Round-trips each kind of cached config through AdConfigCache and checks that AdConfig reads its
 * switches from the saved global config. Show statistics are polled with await rather than checked
 * once, so a save that lands later still passes, while configs and ad data are read back at once.
 * The last test plants text that is not JSON and checks that every getter falls back to an empty,
 * null or default result and that ErrorReporter logs the failures.
 */
package com.xm.ark.adcore.ad.loader.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xm.ark.adcore.ad.data.AdData;
import com.xm.ark.adcore.ad.data.HighEcpmPositionConfigBean;
import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.config.AdConfig;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;
import com.xm.ark.adcore.utils.common.MmkvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdConfigCacheTest {

    /**
     * Polls up to 100 times, 50 ms apart, for about five seconds, then asserts once more so that a
     * condition never met fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void globalConfigRoundTripsAndDrivesAdConfig() {
        // Keys and values alternate: pool sorting on, a pool limit of 3, preferred positions p1
        // and p2 as a comma list, and zero priority ignored.
        GlobalConfigBean saved = TestAds.saveGlobalConfig("poolSort", "true", "poolSizeLimit", "3",
                "preferPositions", "p1,p2", "ignoreZeroPriority", "true");

        assertEquals(saved.configs, AdConfigCache.getGlobalConfig().configs);
        assertEquals(saved.configs, AdConfigCache.getGlobalConfigCache().configs);
        // A config that was just saved is not yet expired.
        assertFalse(AdConfigCache.isGlobalConfigExpired());
        assertTrue(AdConfig.getInstance().isPoolSortEnabled());
        assertEquals(3, AdConfig.getInstance().getPoolSizeLimit());
        // preferPositions is split on commas, so p2 matches and p3 does not.
        assertTrue(AdConfig.getInstance().isPreferPosition("p2"));
        assertFalse(AdConfig.getInstance().isPreferPosition("p3"));
        assertTrue(AdConfig.getInstance().isIgnoreZeroPriority());

        // Saving a config with no configs map leaves the earlier map in place.
        AdConfigCache.saveGlobalConfig(new GlobalConfigBean());
        assertEquals(saved.configs, AdConfigCache.getGlobalConfig().configs);
    }

    @Test
    public void positionAndSourceConfigsRoundTrip() {
        PositionConfigBean position = new PositionConfigBean();
        position.setStgId("stg-1");
        AdConfigCache.savePositionConfig("pos-1", position);
        assertEquals("stg-1", AdConfigCache.getPositionConfig("pos-1").getStgId());
        // A strategy id is given only while no limit strategy is set: after setLimitStg,
        // getStrategyId returns null although stgId is unchanged.
        assertEquals("stg-1", AdConfigCache.getStrategyId("pos-1"));
        position.setLimitStg("limited");
        AdConfigCache.savePositionConfig("pos-1", position);
        assertNull(AdConfigCache.getStrategyId("pos-1"));
        // An unknown position gives null, not an empty config.
        assertNull(AdConfigCache.getPositionConfig("pos-none"));

        AdConfigCache.saveSourceMap(Collections.singletonMap("a", "b"));
        assertEquals("b", AdConfigCache.getSourceMap().get("a"));

        AdConfigCache.saveHighEcpmConfig(new HighEcpmPositionConfigBean());
        assertNotNull(AdConfigCache.getHighEcpmConfig());

        AdConfigCache.saveEncodedValue("[{\"platform\":\"csj\"},{}]");
        // Entries are keyed by platform in upper case: "csj" becomes CSJ, and the entry with no
        // platform is left out.
        assertEquals(Collections.singleton("CSJ"), AdConfigCache.getAdSourceIdConfigs().keySet());

        AdConfigCache.registerPosition("pos-1");
        // Registration is per position id, so a position never registered reads false.
        assertTrue(AdConfigCache.isRegisteredPosition("pos-1"));
        assertFalse(AdConfigCache.isRegisteredPosition("pos-2"));
    }

    @Test
    public void statsAndAdDataRoundTrip() throws InterruptedException {
        AdConfigCache.PositionShowStats positionStats = new AdConfigCache.PositionShowStats();
        positionStats.adPositionCurrentShowCounts = new ConcurrentHashMap<>(Collections.singletonMap("pos", 3));
        AdConfigCache.savePositionStats(positionStats);
        // Polled rather than asserted once, so a save that completes later still passes.
        await(() -> Integer.valueOf(3).equals(AdConfigCache.getPositionStats().adPositionCurrentShowCounts.get("pos")));

        AdConfigCache.TypeShowStats typeStats = new AdConfigCache.TypeShowStats();
        typeStats.totalTypeShowCounts = new ConcurrentHashMap<>(Collections.singletonMap(2, 7));
        AdConfigCache.saveTypeStats(typeStats);
        await(() -> Integer.valueOf(7).equals(AdConfigCache.getTypeStats().totalTypeShowCounts.get(2)));

        AdConfigCache.SourceShowStats sourceStats = new AdConfigCache.SourceShowStats();
        sourceStats.todaySourcesShowCounts = new ConcurrentHashMap<>(Collections.singletonMap("src", 1));
        AdConfigCache.saveSourceStats(sourceStats);
        await(() -> Integer.valueOf(1).equals(AdConfigCache.getSourceStats().todaySourcesShowCounts.get("src")));

        AdData adData = new AdData();
        adData.autoStrategies = Collections.singletonList("auto");
        AdConfigCache.saveAdData(adData);
        // Ad data comes back as the same instance, not as a parsed copy.
        assertSame(adData, AdConfigCache.getAdData());
    }

    @Test
    public void unreadableValuesAreReportedAndFallBack() {
        // Plants text that is not JSON so that the reads below fail to parse.
        MmkvUtils.getMmkv("").encode("", "{not json");
        MmkvUtils.getMmkv("").encode("pos-bad", "{not json");
        // Cleared after planting, so only the reports from the reads below are counted.
        ShadowLog.clear();

        AdConfigCache.TypeShowStats typeStats = AdConfigCache.getTypeStats();
        // Unreadable type statistics give a fresh object with its creation time set and empty
        // counts.
        assertTrue(typeStats.creationTime > 0);
        assertTrue(typeStats.todayTypeShowCounts.isEmpty());
        assertTrue(AdConfigCache.getPositionStats().adPositionCurrentShowCounts.isEmpty());
        assertTrue(AdConfigCache.getSourceStats().todaySourcesShowCounts.isEmpty());
        // With the global config unreadable, both getters give null and the config counts as
        // expired.
        assertNull(AdConfigCache.getGlobalConfig());
        assertNull(AdConfigCache.getGlobalConfigCache());
        assertTrue(AdConfigCache.isGlobalConfigExpired());
        assertNull(AdConfigCache.getPositionConfig("pos-bad"));
        // AdConfig falls back to a pool size limit of 5 when no global config can be read.
        assertEquals(5, AdConfig.getInstance().getPoolSizeLimit());
        assertTrue(AdConfigCache.getAdSourceIdConfigs().isEmpty());
        Map<String, String> none = AdConfigCache.getSourceMap();
        // The source map falls back to null, while the source id configs above fall back to an
        // empty map.
        assertNull(none);

        // The bad position is reported with its key, and at least seven ErrorReporter lines are
        // logged in all.
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").stream().anyMatch(log -> log.msg.contains("key=pos-bad")));
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").size() >= 7);
    }
}
