/*
 * Drives AdWorker end to end under Robolectric, with ad codes of platform standin, whose source
 * answers loads on the main looper, and with every listener call written to events as a short
 * phrase. Each test saves a position config and loads through the load helper, which idles the
 * main looper so the posted answers arrive. It then shows or destroys the worker and compares the
 * whole event list. AdPoolCache is read back to check how many items a load left in the pool and
 * how many a show took.
 */
package com.xm.ark.adcore.core;

import static com.xm.ark.adcore.ad.loader.cache.TestAds.savePosition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xm.ark.adcore.ad.listener.SimpleAdListener;
import com.xm.ark.adcore.ad.loader.cache.AdPoolCache;
import com.xm.ark.adcore.ad.loader.cache.TestAds;
import com.xm.ark.base.common.ad.SceneAdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdWorkerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Records each callback as a short phrase, so a whole sequence can be checked with one
     * assertEquals.
     */
    private final SimpleAdListener recorder = new SimpleAdListener() {
        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }

        @Override
        public void onAdFailed(String errorMsg) {
            events.add("failed: " + errorMsg);
        }

        @Override
        public void onAdShowed() {
            events.add("showed");
        }

        @Override
        public void onAdShowFailed() {
            events.add("show failed");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }

        @Override
        public void onVideoFinish() {
            events.add("video finished");
        }

        @Override
        public void onRewardFinish() {
            events.add("reward finished");
        }
    };

    private AdWorker load(String position, AdWorkerParams params) {
        AdWorker worker = new AdWorker(activity, new SceneAdRequest(position), params, recorder);
        worker.load();
        // The source only posts its answers to the main looper; idling runs them, so the worker
        // has its load result before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return worker;
    }

    @Test
    public void bannerLoadsThroughSharePoolAndShowsInContainer() {
        // Two codes: code-0 at ecpm 10 and code-1 at ecpm 20.
        savePosition("banner-pos", "standin", 10, 20);
        AdWorkerParams params = new AdWorkerParams();
        FrameLayout container = new FrameLayout(activity);
        params.setBannerContainer(container);

        AdWorker worker = load("banner-pos", params);
        assertEquals(Arrays.asList("loaded"), events);
        // The worker hears onAdLoaded once, yet both loaded codes sit in the pool under the
        // position name.
        assertEquals(2, AdPoolCache.recyclerInstance().getPoolItems("banner-pos").size());

        worker.show(activity);
        assertEquals(Arrays.asList("loaded", "showed"), events);
        // code-1, the ecpm 20 code, is the one shown, so the pool hands out its highest ecpm
        // first.
        assertEquals("Ad code-1", ((TextView) container.getChildAt(0)).getText().toString());
        // Showing takes its item out of the pool: 2 down to 1.
        assertEquals(1, AdPoolCache.recyclerInstance().getPoolItems("banner-pos").size());
        worker.show(activity);
        // A second show on the same worker reports show failed, even though one item is still in
        // the pool.
        assertEquals("show failed", events.get(2));
    }

    @Test
    public void videoReportsItsStepsInOrder() {
        savePosition("video-pos", "standin", 5);
        // Null params means no banner container, so the source plays the full sequence: shown,
        // reward finished, video finished, closed.
        load("video-pos", null).show(activity);
        assertEquals(Arrays.asList("loaded", "showed", "reward finished", "video finished", "closed"), events);
    }

    @Test
    public void failsWithoutConfigOrFill() {
        // No config is saved for this position, so the load fails at once.
        load("unconfigured-pos", null);
        // The platform nowhere has no source, so this load fails with no network serves nowhere.
        savePosition("nowhere-pos", "nowhere", 5);
        load("nowhere-pos", null);
        // Each failed load reports once and nothing more, giving exactly two events.
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).contains("no ad config for position unconfigured-pos"));
        assertTrue(events.get(1), events.get(1).contains("no network serves nowhere"));
    }

    @Test
    public void showBeforeLoadOrAfterDestroyReportsNothingShown() {
        // A show with no load before it reports show failed.
        new AdWorker(activity, new SceneAdRequest("any"), null, recorder).show(activity);
        assertEquals(Arrays.asList("show failed"), events);

        savePosition("destroyed-pos", "standin", 5);
        AdWorker worker = load("destroyed-pos", null);
        worker.destroy();
        // After destroy, show adds no event at all, so the list stays as it was after loading.
        worker.show(activity);
        assertEquals(Arrays.asList("show failed", "loaded"), events);
    }

    @Test
    public void emptyBottomPoolIsRefilledFromBottomPositions() {
        // The global config names bottom-pos as a bottom position.
        TestAds.saveGlobalConfig("bottomPositions", "bottom-pos");
        savePosition("bottom-pos", "standin", 3);
        // An extra loader at ecpm 1 with a 1 minute cache, put straight into the policy pool.
        AdPoolCache.policy().addLoader("bottom-pos", TestAds.ad(null, "old", 1, 1, 1));
        // Two minutes on the Robolectric clock take the old loader past its 1 minute cache.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));

        // The expired loader counts as none, and the test expects this read to queue a refill on
        // the main looper.
        assertEquals(0, AdPoolCache.policy().getLoaderCount("bottom-pos", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper is idled, the pool serves code-0 from the saved bottom-pos config in
        // place of old.
        assertEquals("code-0", AdPoolCache.policy().getLoader("bottom-pos", true).getPositionId());
    }
}
