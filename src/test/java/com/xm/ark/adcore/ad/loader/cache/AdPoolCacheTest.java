/*
 * Exercises three ad pools of AdPoolCache: the share pool from recyclerInstance, the high-eCPM
 * pool from selector, and the bottom pool from policyFor. Each test fills a pool under its own key
 * with loaders from TestAds.ad. The long form takes a worker, a code, an eCPM, a 0 or 1 flag (0 on
 * the ads the tests call preloaded) and a lifetime in minutes, where 1 expires at the two-minute
 * clock jump and 30 does not.
 */
package com.xm.ark.adcore.ad.loader.cache;

import static com.xm.ark.adcore.ad.loader.cache.TestAds.ad;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.base.common.ad.SceneAdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdPoolCacheTest {

    /**
     * The worker's uid is what containsWorker matches, and its cache key is the pool key in the
     * transfer test.
     */
    private static AdWorker worker(String position) {
        return new AdWorker(RuntimeEnvironment.getApplication(), new SceneAdRequest(position), null, null);
    }

    @Test
    public void sharePoolServesBestEcpmFirst() {
        TestAds.saveGlobalConfig("poolSort", "false");
        AdCodeCacheOperate pool = AdPoolCache.recyclerInstance();
        AdWorker worker = worker("share");
        AdLoader low = ad("low", 10);
        AdLoader best = ad(worker, "best", 30, 1, 30);
        AdLoader mid = ad("mid", 20);
        pool.addLoader("share", low);
        pool.addLoader("share", best);
        pool.addLoader("share", mid);

        // best at 30 beats mid at 20 and low at 10, and the plain, get-or-create and available
        // calls all return it without taking it out.
        assertSame(best, pool.getLoader("share", null, null));
        assertSame(best, pool.getOrCreateLoader("share", null, null, null, false, true));
        assertSame(best, pool.getAvailableLoader("share", null, null, true));
        // getLoaders lists best, then mid; low at 10 is left out, though dumpPool still lists it.
        assertArrayEquals(new AdLoader[]{best, mid}, pool.getLoaders("share", null, null, null, false));
        assertTrue(pool.hasLoader("share", null, null));
        // Only best was built with this worker, so the worker counts as in the pool, and a worker
        // of another position does not.
        assertTrue(pool.containsWorker(worker.getAdWorkerUid(), "share"));
        assertFalse(pool.containsWorker(worker("other").getAdWorkerUid(), "share"));
        // Mode 0 finds mid by its session id; mid has no multilevel flag.
        assertSame(mid, pool.findLoader("share", mid.getSessionId(), 0));
        assertTrue(pool.dumpPool("share").contains("low"));

        // After putLoader, mid is served first and the worker no longer counts as in the pool.
        pool.putLoader("share", best);
        assertSame(mid, pool.getLoader("share", null, null));
        assertFalse(pool.containsWorker(worker.getAdWorkerUid(), "share"));
    }

    @Test
    public void sameEcpmPrefersAdOfAskedPositionOverOneWithoutPosition() {
        // Both have an eCPM of 25; only asked was built with a worker of position tie-scene.
        AdLoader own = ad(null, "tie-own", 25, 1, 30);
        AdLoader asked = ad(worker("tie-scene"), "tie-asked", 25, 1, 30);
        AdPoolCache.recyclerInstance().addLoader("tie", own);
        AdPoolCache.recyclerInstance().addLoader("tie", asked);

        // Asked for tie-scene, the tie goes to the ad of that position.
        assertSame(asked, AdPoolCache.recyclerInstance().getLoader("tie", "tie-scene", null));
    }

    @Test
    public void findLoaderMatchesSessionAndBiddingMode() {
        AdLoader plain = ad("plain", 10);
        PositionConfigBean.PositionConfigItem item = new PositionConfigBean.PositionConfigItem();
        item.adId = "multi";
        item.multilevel = true;
        AdLoader multilevel = new AdLoader(null, null, "session-m", TestAds.SOURCE, item);
        AdPoolCache.recyclerInstance().addLoader("modes", multilevel);
        AdPoolCache.recyclerInstance().addLoader("modes", plain);

        // The multilevel loader is found only with mode 1 and the plain one only with mode 0,
        // while a null session finds nothing.
        assertSame(multilevel, AdPoolCache.recyclerInstance().findLoader("modes", "session-m", 1));
        assertNull(AdPoolCache.recyclerInstance().findLoader("modes", "session-m", 0));
        assertSame(plain, AdPoolCache.recyclerInstance().findLoader("modes", plain.getSessionId(), 0));
        assertNull(AdPoolCache.recyclerInstance().findLoader("modes", null, 0));
    }

    @Test
    public void highEcpmPoolServesBestAndTakesAnotherPoolsItems() {
        HighEcpmOperate pool = AdPoolCache.selector();
        AdLoader low = ad("h-low", 5);
        AdLoader high = ad("h-high", 50);
        pool.addLoader("high", low);
        pool.addLoader("high", high);

        assertTrue(pool.hasLoader("high"));
        // high at 50 is served over low at 5, and getLoaders lists them best first.
        assertSame(high, pool.getLoader("high", true));
        assertSame(high, pool.getOrCreateLoader("high", null, false, true));
        assertArrayEquals(new AdLoader[]{high, low}, pool.getLoaders("high", null, false));
        // Every loader added to this pool is marked as high-eCPM pool cache.
        assertTrue(low.isHighEcpmPoolCache());

        HighEcpmOperate scene = AdPoolCache.selectorFor("scene");
        // copyPoolFrom moves the items rather than copying them: scene now serves high, and the
        // source pool under key high is empty.
        scene.copyPoolFrom("high", pool);
        assertSame(high, scene.getLoader("high", true));
        assertTrue(pool.getPoolItems("high").isEmpty());
        assertFalse(pool.hasLoader("high"));
    }

    @Test
    public void bottomPoolCountsAndServes() {
        AdLoaderCache pool = AdPoolCache.policyFor("bottom-scene");
        AdLoader preloaded = ad(null, "b-pre", 40, 0, 30);
        AdLoader plain = ad("b-plain", 20);
        pool.addLoader("bottom", preloaded);
        pool.addLoader("bottom", plain);

        // Counting with true includes the preloaded ad, while false counts only plain; an unknown
        // key gives 0.
        assertEquals(2, pool.getLoaderCount("bottom", true));
        assertEquals(1, pool.getLoaderCount("bottom", false));
        assertEquals(0, pool.getLoaderCount("none", true));
        // Each of these calls returns preloaded, and the pool still gives it first afterwards, so
        // it stays in the pool.
        assertSame(preloaded, pool.getOrReplaceLoader("bottom", null, false, true));
        assertSame(preloaded, pool.removeLoader("bottom"));
        assertSame(preloaded, pool.getLoader("bottom", true));
        assertArrayEquals(new AdLoader[]{preloaded, plain}, pool.getLoaders("bottom", null, false));
        // policy() returns one shared instance each time.
        assertSame(AdPoolCache.policy(), AdPoolCache.policy());
    }

    @Test
    public void expiredAdLeavesPoolAndIsReported() {
        AdCodeCacheOperate pool = AdPoolCache.recyclerInstance();
        // short has the top eCPM of 90 but a one-minute life, while long has 10 and thirty
        // minutes.
        AdLoader shortLived = ad(null, "short", 90, 1, 1);
        AdLoader longLived = ad(null, "long", 10, 1, 30);
        pool.addLoader("expiry", shortLived);
        pool.addLoader("expiry", longLived);
        // Cleared so that the first CacheStatistics line below comes from this expiry.
        ShadowLog.clear();

        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));

        // Two minutes on, short has expired, so long is served, one item is left and the first
        // CacheStatistics line names short.
        assertSame(longLived, pool.getLoader("expiry", null, null));
        Set<CacheItem> items = pool.getPoolItems("expiry");
        assertEquals(1, items.size());
        assertTrue(ShadowLog.getLogsForTag("CacheStatistics").get(0).msg.contains("short"));
    }

    @Test
    public void poolPastSizeLimitKeepsBest() {
        TestAds.saveGlobalConfig("poolSizeLimit", "2");
        AdLoaderCache pool = AdPoolCache.policyFor("trim");
        pool.addLoader("trim", ad(null, "t1", 10, 0, 30));
        pool.addLoader("trim", ad(null, "t3", 30, 0, 30));
        pool.addLoader("trim", ad(null, "t2", 20, 0, 30));

        // Adding eCPMs 10, 30 and 20 under a limit of 2 keeps two loaders; the second-best being
        // 20 shows that t1 at 10 was the one dropped.
        assertEquals(2, pool.getLoaderCount("trim", true));
        assertEquals(20, pool.getLoaders("trim", null, false)[1].getEcpm(), 0);
    }

    @Test
    public void removedPreloadedAdIsTransferredOnlyWithPoolSorting() {
        // Runs the same scene with sorting off, then on; each round uses its own worker and cache
        // key, so the rounds share no pool entries.
        for (boolean sorting : new boolean[]{false, true}) {
            TestAds.saveGlobalConfig("poolSort", String.valueOf(sorting));
            AdWorker worker = worker("transfer-" + sorting);
            String key = worker.getCacheKey();
            AdLoader preloaded = ad(worker, "pre", 20, 0, 1);
            AdLoader respective = ad(worker, "next", 10, 1, 30);
            AdPoolCache.recyclerInstance().addLoader(key, preloaded);
            AdPoolCache.recyclerInstance().addLoader(key, respective);
            // The worker uses preloaded, whose one-minute life ends at the two-minute jump.
            worker.setUsingLoader(preloaded);

            ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
            // Reading the pool after the jump lets it drop the expired ad; the return value is not
            // checked.
            AdPoolCache.recyclerInstance().hasLoader(key, null, null);

            // With sorting on, the worker moves to next, the remaining ad of its key; with sorting
            // off, it keeps preloaded.
            assertEquals(sorting, worker.isUsingLoader(respective));
            assertEquals(!sorting, worker.isUsingLoader(preloaded));
        }
    }
}
