/*
 * Drives one position's ads from config to screen. load reads the saved position config, builds
 * one AdLoader per ad code and counts the answers down to zero. Each ad that loads goes into the
 * share pool under the position id. At the last answer the worker takes the pool's best ad, or its
 * own best, and tells the listener. show then hands that ad to the pool and its network once.
 */
package com.xm.ark.adcore.core;

import android.app.Activity;
import android.content.Context;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.listener.SimpleAdListener;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.cache.AdConfigCache;
import com.xm.ark.adcore.ad.loader.cache.AdPoolCache;
import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.base.common.ad.SceneAdRequest;

import java.util.List;
import java.util.UUID;

/**
 * Loads the ads of one position through their networks and shows the best one. What it loads goes through the
 * share pool ({@link AdPoolCache#recyclerInstance()}), keyed by the position.
 */
public class AdWorker {

    private final String adWorkerUid = UUID.randomUUID().toString();
    private final SceneAdRequest request;
    private final AdWorkerParams params;
    /**
     * Not final, because destroy swaps in a silent listener.
     */
    private SimpleAdListener listener;

    /**
     * Answers still due from the current load. It is a plain field because AdSource requires
     * networks to answer on the main thread.
     */
    private int pending;
    private final StringBuilder errors = new StringBuilder();
    /**
     * The highest-ecpm ad this worker loaded itself, the fallback when the pool offers nothing.
     */
    private AdLoader ownBest;
    /**
     * The ad that show will use; LoaderTransfer may replace it through setUsingLoader.
     */
    private AdLoader usingLoader;

    // kinds of request that this part of the SDK does not make
    private boolean vadPosIdRequest;
    private boolean vadPosIdFillRequest;
    private boolean highEcpmPoolCache;
    private boolean bottomAdPoolCache;
    private boolean autoVideo;

    public AdWorker(Context context, SceneAdRequest request, AdWorkerParams params, SimpleAdListener listener) {
        this.request = request;
        this.params = params;
        this.listener = listener != null ? listener : new SimpleAdListener();
    }

    /**
     * Loads the ad codes of the position's config; the listener hears {@code onAdLoaded} when one has loaded, or
     * {@code onAdFailed} with what went wrong.
     */
    public void load() {
        String adId = request.getAdId();
        PositionConfigBean config = AdConfigCache.getPositionConfig(adId);
        List<PositionConfigBean.PositionConfigItem> items = config != null ? config.getAdConfig() : null;
        if (items == null || items.isEmpty()) {
            listener.onAdFailed("no ad config for position " + adId);
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        // Set to the full count before the loop, since a missing network reports synchronously
        // inside it and must not reach zero early.
        pending = items.size();
        // Cleared so a second load on the same worker starts fresh.
        errors.setLength(0);
        ownBest = null;
        for (PositionConfigBean.PositionConfigItem item : items) {
            AdSource source = AdSource.forPlatform(item.adPlatform);
            if (source == null) {
                onLoadResult(null, "no network serves " + item.adPlatform);
                continue;
            }
            // All loaders of one load share the session id and name this worker as their target.
            final AdLoader loader = new AdLoader(this, adId, sessionId, source, item);
            loader.load(new SimpleAdListener() {
                @Override
                public void onAdLoaded() {
                    // Pooled before counting, so the pool lookup at the last answer can see it.
                    AdPoolCache.recyclerInstance().addLoader(getCacheKey(), loader);
                    onLoadResult(loader, null);
                }

                @Override
                public void onAdFailed(String errorMsg) {
                    onLoadResult(null, errorMsg);
                }
            });
        }
    }

    private void onLoadResult(AdLoader loaded, String error) {
        // Strictly greater: banner-a at 8, then banner-b at 16, leaves banner-b; at equal ecpm the
        // first to load stays.
        if (loaded != null && (ownBest == null || loaded.getEcpm() > ownBest.getEcpm())) {
            ownBest = loaded;
        }
        if (error != null) {
            errors.append(error).append("; ");
        }
        // Returns until the last answer; with two codes, the second call reaches zero.
        if (--pending > 0) {
            return;
        }
        // the best ad of the pool, or the worker's own when its ads are not cached
        AdLoader best = AdPoolCache.recyclerInstance().getLoader(getCacheKey(), request.getAdId(), null);
        usingLoader = best != null ? best : ownBest;
        if (usingLoader != null) {
            listener.onAdLoaded();
        } else {
            // Every error is joined with "; ", e.g. "no network serves x; ".
            listener.onAdFailed(errors.toString());
        }
    }

    /**
     * Shows the loaded ad once: it leaves the pool and is shown by its network.
     */
    public void show(Activity activity) {
        AdLoader loader = usingLoader;
        if (loader == null) {
            listener.onAdShowFailed();
            return;
        }
        // Cleared before showing, so a second show hears onAdShowFailed.
        usingLoader = null;
        AdPoolCache.recyclerInstance().putLoader(getCacheKey(), loader);
        loader.show(this, activity, params, listener);
    }

    /**
     * Releases the worker: it drops its ad and reports nothing more.
     */
    public void destroy() {
        usingLoader = null;
        // Answers from loaders still loading then reach this silent listener.
        listener = new SimpleAdListener();
    }

    public String getAdWorkerUid() {
        return adWorkerUid;
    }

    /**
     * The key of the worker's pools: the pools of the SDK are kept by position.
     */
    public String getCacheKey() {
        return request.getAdId();
    }

    public String getInternalCacheKey() {
        return getCacheKey();
    }

    public String getVisualCacheKey() {
        return getCacheKey();
    }

    public String getShowCacheKey() {
        return getCacheKey();
    }

    public boolean isUsingLoader(AdLoader loader) {
        // A null loader never matches, even when the worker holds no ad.
        return loader != null && loader == usingLoader;
    }

    public void setUsingLoader(AdLoader loader) {
        usingLoader = loader;
    }

    public boolean isVADPosIdRequest() {
        return vadPosIdRequest;
    }

    public boolean isVADPosIdFillRequest() {
        return vadPosIdFillRequest;
    }

    public boolean isHighEcpmPoolCache() {
        return highEcpmPoolCache;
    }

    public boolean isBottomAdPoolCache() {
        return bottomAdPoolCache;
    }

    public boolean isAutoVideo() {
        return autoVideo;
    }
}
