/*
 * Exercises the SDK end to end under Robolectric in two tests. The first saves a global config,
 * fills the share pool with three ad codes of the network registered as "standin", loads and shows
 * a two-code banner position through an AdWorker, then advances the clock and waits for the cache
 * dispatcher on its worker thread. The second starts ZjtxSignInDialog three times with different
 * intents against a started StandInBackend. Each run prints what the dialog shows. Neither test
 * asserts anything; both only print what they observe.
 */
package com.xm.ark.example;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.xm.ark.adcore.ad.cacheNoty.CacheNotifier;
import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.listener.SimpleAdListener;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.cache.AdCodeCacheOperate;
import com.xm.ark.adcore.ad.loader.cache.AdConfigCache;
import com.xm.ark.adcore.ad.loader.cache.AdPoolCache;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;
import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;
import com.xm.ark.base.common.ad.SceneAdRequest;
import com.xm.ark.base.net.BackendClient;
import com.xm.ark.support.R;
import com.xm.ark.support.functions.zjtxSignInDialog.ZjtxSignInDialog;
import com.xm.ark.support.functions.zjtxSignInDialog.data.ZjtxSignInDialogBean;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import backend.StandInBackend;

/**
 * The README's example, run under Robolectric: {@code mvn -q test -Dtest=SdkExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Every code built here gets priority 1, so none counts as a preloaded (priority 0) ad. adType
     * stays 0, so all codes share position type 0.
     */
    private static PositionConfigBean.PositionConfigItem adCode(String id, double ecpm) {
        PositionConfigBean.PositionConfigItem item = new PositionConfigBean.PositionConfigItem();
        item.adPlatform = "standin";
        item.adId = id;
        item.ecpm = ecpm;
        item.priority = 1;
        return item;
    }

    @Test
    public void run() throws InterruptedException {
        GlobalConfigBean config = new GlobalConfigBean();
        // AdConfig.getPoolSizeLimit parses this "3"; with no entry it would fall back to 5.
        config.configs = Collections.singletonMap("poolSizeLimit", "3");
        config.adFrequencyConfig = new GlobalConfigBean.AdFrequencyConfig();
        // One minute, which the two-minute clock advance further down exceeds.
        config.adFrequencyConfig.cacheIntervalMinutes = 1;
        // A PositionEcpmConfig with default fields: position type 0 and minimum ecpm 0, the same
        // type every code from adCode carries.
        config.adFrequencyConfig.ecpmConfigs = Collections.singletonList(new GlobalConfigBean.PositionEcpmConfig());
        // Saved first because AdConfig reads the saved global config on every call, so the pool
        // settings used below see it.
        AdConfigCache.saveGlobalConfig(config);
        System.out.println("global config read back: " + AdConfigCache.getGlobalConfig().configs);

        AdSource network = AdSource.forPlatform("standin");
        AdCodeCacheOperate sharePool = AdPoolCache.recyclerInstance();
        for (String[] ad : new String[][]{{"code-a", "12.5"}, {"code-b", "40"}, {"code-c", "25"}}) {
            // Loaders with a null worker and session, as the SDK's own loads use; none is loaded,
            // each is only placed in the pool under key 1001.
            sharePool.addLoader("1001", new AdLoader(null, "1001", null, network, adCode(ad[0], Double.parseDouble(ad[1]))));
        }
        // The pool's CacheItem order puts the highest ecpm first: code-b (40) ahead of code-c (25)
        // and code-a (12.5). getPositionId returns the code's adId, not the scene id 1001.
        AdLoader best = sharePool.getLoader("1001", null, null);
        System.out.println("share pool holds " + sharePool.getPoolItems("1001").size() + " ads; best: "
                + best.getPositionId() + " at ecpm " + best.getEcpm() + " from " + best.getSource().getSourceType());

        // a banner position of two ad codes, loaded and shown by a worker
        PositionConfigBean position = new PositionConfigBean();
        position.setAdConfig(Arrays.asList(adCode("banner-a", 8), adCode("banner-b", 16)));
        AdConfigCache.savePositionConfig("2002", position);
        // setup takes the activity from create through resume and visible, so it has a window for
        // the banner.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        AdWorkerParams params = new AdWorkerParams();
        // The network's showAd puts the banner into this container, whose first child the
        // onAdShowed callback reads.
        params.setBannerContainer(container);
        AdWorker worker = new AdWorker(activity, new SceneAdRequest("2002"), params, new SimpleAdListener() {
            @Override
            public void onAdLoaded() {
                System.out.println("worker loaded position 2002");
            }

            @Override
            public void onAdShowed() {
                System.out.println("banner shows: " + ((TextView) container.getChildAt(0)).getText());
            }
        });
        // The networks answer on the main thread, so nothing is reported until the looper is
        // idled; the second answer makes the worker pick its ad.
        worker.load();
        ShadowLooper.idleMainLooper();
        // Shows once; a second show would hear onAdShowFailed because the worker drops its ad
        // here.
        worker.show(activity);

        // after the cache interval, the dispatcher reports the best cached ad of each position type
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // Two minutes pass the one-minute interval but not the default 30 cacheMinutes, so
        // CacheItem.isExpired still reports the pooled items as fresh.
        CountDownLatch done = new CountDownLatch(1);
        // The callback runs on a CommonCachedExecutors thread, so the latch keeps the test from
        // returning before it prints.
        CacheNotifier.start(items -> {
            items.forEach((type, item) -> System.out.println("dispatcher: type " + type + " -> "
                    + item.loader.getPositionId() + " at ecpm " + item.loader.getEcpm()));
            done.countDown();
        });
        // Waits with no timeout, so the test does not end until the dispatcher calls back.
        done.await();
    }

    /**
     * Starts the sign-in dialog as an app would: the stand-in back end and ad network on this machine, Universal
     * Image Loader initialised; without a config, then with one as a JSON string and as a Serializable extra.
     */
    @Test
    public void signInDialog() throws IOException {
        // Starts the backend and points BackendClient's base URL property at it before any
        // activity is built.
        StandInBackend backend = StandInBackend.start();
        System.setProperty(BackendClient.BASE_URL_PROPERTY, backend.getBaseUrl());
        // Universal Image Loader must be initialised once before use; the default configuration
        // needs only the application context.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        PositionConfigBean position = new PositionConfigBean();
        position.setAdConfig(Collections.singletonList(adCode("dialog-ad", 6)));
        AdConfigCache.savePositionConfig("", position); // the dialog's ad scenes are hidden strings: ""

        ZjtxSignInDialogBean bean = new ZjtxSignInDialogBean();
        bean.reward = 88;
        bean.showDouble = true;
        bean.signDay = 3;
        // The same bean goes in as a fastjson string under CONFIG_STRING and as a Serializable
        // extra under CONFIG_JSON_OBJECT; the first intent carries neither.
        Intent[] intents = {new Intent(), new Intent().putExtra(ZjtxSignInDialog.CONFIG_STRING, JSON.toJSONString(bean)),
                new Intent().putExtra(ZjtxSignInDialog.CONFIG_JSON_OBJECT, bean)};
        // Labels for the printed lines, indexed in step with intents.
        String[] names = {"without a config", "with a JSON config", "with a Serializable config"};
        for (int i = 0; i < intents.length; i++) {
            ActivityController<ZjtxSignInDialog> controller = Robolectric.buildActivity(ZjtxSignInDialog.class, intents[i]);
            try {
                // Runs the lifecycle up to resume; a RuntimeException from any step lands in the
                // catch below.
                controller.setup();
                // Runs posted main-thread work, such as network answers, before the views are
                // read.
                ShadowLooper.idleMainLooper();
                ZjtxSignInDialog activity = controller.get();
                ViewGroup banner = activity.findViewById(R.id.xmSceneAdContainer);
                // getLatestToast is null when no toast was shown. The banner text is empty when
                // nothing was added to the container.
                System.out.println("sign-in dialog " + names[i] + ": toast shown " + (ShadowToast.getLatestToast() != null)
                        + ", finishing " + activity.isFinishing() + ", ticker '"
                        + ((TextView) activity.findViewById(R.id.sceneAdSdk_ticker_view)).getText() + "', banner '"
                        + (banner.getChildCount() > 0 ? ((TextView) banner.getChildAt(0)).getText() : "") + "'");
                controller.destroy();
            } catch (RuntimeException e) {
                // Only the top frame is printed, to show where setup stopped.
                StackTraceElement at = e.getStackTrace()[0];
                System.out.println("sign-in dialog " + names[i] + ": stopped by " + e + " at " + at);
                // destroy is not reached on this path, so the activity is taken off the default
                // EventBus here, keeping it from receiving events during later runs.
                EventBus.getDefault().unregister(controller.get());
            }
        }
        // Stopped only after all three runs, since each run talks to it.
        backend.stop();
    }
}
