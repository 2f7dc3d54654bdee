/*
 * Checks the cache helpers one at a time under Robolectric: the statistics bean cache returns what
 * was put for each key, the request builder copies each setting, prioritized loaders sort by ecpm,
 * and a skip-list pool tells apart items of equal ecpm. Loaders come from TestAds.ad, whose source
 * never answers, so no test here waits on a network or a looper.
 */
package com.xm.ark.adcore.ad.loader.cache;

import static com.xm.ark.adcore.ad.loader.cache.TestAds.ad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.statistics.bean.StatisticsAdBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

@RunWith(RobolectricTestRunner.class)
public class CacheSupportTest {

    @Test
    public void statisticsBeansArePutAndGot() {
        StatisticsAdBean bean = new StatisticsAdBean();
        StatisticsAdBeanCache.getInstance().putBean("ad-1", bean);
        assertSame(bean, StatisticsAdBeanCache.getInstance().getBean("ad-1"));
        // An empty key and a key that was never put both give null, and the test expects no
        // exception for either.
        assertNull(StatisticsAdBeanCache.getInstance().getBean(""));
        assertNull(StatisticsAdBeanCache.getInstance().getBean("ad-2"));
    }

    @Test
    public void builderCarriesEveryField() {
        AdLoader loader = ad("code", 1);
        CacheRequest request = CacheRequest.Builder.create("key").setPositionId("pos").setPoolName("pool")
                .setLoader(loader).setPreferCache(true).setAllowFallback(true).setAllowExpired(true).build();
        assertEquals("key", request.getCacheKey());
        assertEquals("pos", request.getPositionId());
        assertEquals("pool", request.getPoolName());
        assertSame(loader, request.getLoader());
        assertTrue(request.isPreferCache() && request.isAllowFallback() && request.isAllowExpired());
        // Without setAllowExpired the flag is false.
        assertFalse(CacheRequest.Builder.create("key").build().isAllowExpired());
    }

    @Test
    public void loadersOrderHighestEcpmFirst() {
        PrioritizedLoader low = new PrioritizedLoader(ad("low", 1));
        PrioritizedLoader high = new PrioritizedLoader(ad("high", 9));
        List<PrioritizedLoader> list = new ArrayList<>(Arrays.asList(low, high));
        // Sorting goes through compareTo, which the test expects to put ecpm 9 ahead of ecpm 1,
        // the reverse of ascending numeric order.
        Collections.sort(list);
        assertEquals(Arrays.asList(high, low), list);
        // A second wrapper of the same loader compares as 0, so the order depends on the loader
        // alone and not on the wrapper instance.
        assertEquals(0, low.compareTo(new PrioritizedLoader(low.loader)));
    }

    @Test
    public void poolFindsItemOfSameLoaderAmongEqualEcpm() {
        // ConcurrentSkipListSet decides membership by compareTo, not equals, so twenty loaders all
        // at ecpm 5 give size twenty only if items of equal ecpm but different loaders never
        // compare as 0.
        ConcurrentSkipListSet<CacheItem> pool = new ConcurrentSkipListSet<>();
        List<AdLoader> loaders = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            AdLoader loader = ad("same-" + i, 5);
            loaders.add(loader);
            pool.add(CacheItem.of(loader));
        }
        assertEquals(20, pool.size());
        for (AdLoader loader : loaders) {
            // A fresh CacheItem of the same loader must compare as 0 with the stored one, or
            // remove returns false.
            assertTrue(pool.remove(CacheItem.of(loader)));
        }
        assertTrue(pool.isEmpty());
    }
}
