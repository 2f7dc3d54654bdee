/*
 * Checks that CacheNotifier reports, for each ad type, the best cached ad passing the global
 * config's filters, drawn from both the share pool and the high-eCPM pool. The helpers build a
 * loader from a code, type and eCPM, and a minimum-eCPM rule for a type, and dispatch starts the
 * notifier and waits for its report.
 */
package com.xm.ark.adcore.ad.cacheNoty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.listener.SimpleAdListener;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.cache.AdConfigCache;
import com.xm.ark.adcore.ad.loader.cache.AdPoolCache;
import com.xm.ark.adcore.ad.loader.cache.CacheItem;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;
import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.base.common.ad.SceneAdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheNotifierTest {

    /**
     * Every loader built here has the scene ad id "dispatch", which the first assertion uses to
     * spot this test's ads.
     */
    private static AdLoader ad(String code, int type, double ecpm) {
        PositionConfigBean.PositionConfigItem item = new PositionConfigBean.PositionConfigItem();
        item.adId = code;
        item.adType = type;
        item.ecpm = ecpm;
        return new AdLoader(null, "dispatch", null, AdSource.forPlatform("standin"), item);
    }

    private static GlobalConfigBean.PositionEcpmConfig minEcpm(int type, double minEcpm) {
        GlobalConfigBean.PositionEcpmConfig config = new GlobalConfigBean.PositionEcpmConfig();
        config.positionType = type;
        config.minEcpm = minEcpm;
        return config;
    }

    private static HashMap<Integer, CacheItem> dispatch() throws Exception {
        CompletableFuture<HashMap<Integer, CacheItem>> result = new CompletableFuture<>();
        CacheNotifier.start(result::complete);
        // A report that never comes fails the test with a TimeoutException after five seconds
        // instead of hanging it.
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void reportsBestCachedAdPerTypeThatPassesFilters() throws Exception {
        GlobalConfigBean config = new GlobalConfigBean();
        config.configs = Collections.singletonMap("poolSort", "false");
        config.adFrequencyConfig = new GlobalConfigBean.AdFrequencyConfig();
        config.adFrequencyConfig.cacheIntervalMinutes = 1;
        // Types 71 and 72 need an eCPM of at least 10; type 73 has no rule at all.
        config.adFrequencyConfig.ecpmConfigs = Arrays.asList(minEcpm(71, 10), minEcpm(72, 10));
        AdConfigCache.saveGlobalConfig(config);

        AdLoader shared = ad("shared", 71, 20);
        AdLoader high = ad("high", 71, 30);
        AdPoolCache.recyclerInstance().addLoader("dispatch-share", shared);
        AdPoolCache.selector().addLoader("dispatch-high", high);
        AdPoolCache.recyclerInstance().addLoader("dispatch-cheap", ad("cheap", 72, 5));
        AdPoolCache.recyclerInstance().addLoader("dispatch-unconfigured", ad("unconfigured", 73, 50));

        // Before the one-minute cache interval has passed, none of this test's ads is reported.
        assertTrue(dispatch().values().stream().noneMatch(item -> item.loader.getSceneAdId().equals("dispatch")));

        // Two minutes is past the interval, so the next dispatch reports the pools.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        HashMap<Integer, CacheItem> best = dispatch();
        // Type 71 has shared at 20 in the share pool and high at 30 in the high-eCPM pool, so high
        // wins; type 72's only ad, at 5, is below its minimum of 10, and type 73, at 50, has no
        // eCPM rule, so neither type appears.
        assertEquals(high, best.get(71).loader);
        assertTrue(!best.containsKey(72) && !best.containsKey(73));

        // shown by another worker than its own: a transfer show
        AdWorker other = new AdWorker(RuntimeEnvironment.getApplication(), new SceneAdRequest("other"), null, null);
        high.show(other, null, null, new SimpleAdListener());
        // Once shown elsewhere, high no longer counts, and shared at 20 becomes the best of type
        // 71.
        assertEquals(shared, dispatch().get(71).loader);
    }
}
