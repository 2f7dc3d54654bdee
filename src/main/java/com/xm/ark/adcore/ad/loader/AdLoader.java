/*
 * Wraps one ad code in a loader used by a worker, a pool or the SDK itself. load hands it to its
 * AdSource and keeps loading and succeed in step with the answer. show hands it to the same
 * network and records a transfer when another worker shows it. The getters read the config item
 * live, so ecpm, type and cache lifetime follow it. The remaining fields are flags and counters
 * set by pools and statistics.
 */
package com.xm.ark.adcore.ad.loader;

import android.app.Activity;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.listener.SimpleAdListener;
import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.adcore.ad.statistics.bean.StatisticsAdBean;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One ad code of a position, loaded and shown through its network ({@link AdSource}).
 */
public class AdLoader {

    /**
     * Null for the SDK's own loads, so any worker's show of such a loader counts as a transfer.
     */
    private final AdWorker targetWorker;
    private final String sceneAdId;
    private final String sessionId;
    private final AdSource source;
    private final PositionConfigBean.PositionConfigItem config;
    private final StatisticsAdBean statisticsAdBean = new StatisticsAdBean();
    /**
     * Atomic so increments from different threads are not lost.
     */
    private final AtomicInteger cacheQuoteCount = new AtomicInteger();

    /**
     * Package-private so AdLoaderUtils.isLoading can read it. Volatile because the answer clears
     * it on the main thread while other threads may read it.
     */
    volatile boolean loading;
    /**
     * Only ever set to true; getSucceedLoader depends on it.
     */
    private volatile boolean succeed;
    private boolean cache;
    private boolean hasTransferShow;
    private AdWorker showCacheAdWorker;
    private int impressionOrder;

    private boolean adCodeSharePoolCache;
    private boolean highEcpmPoolCache;
    private boolean bottomAdPoolCache;
    private boolean vadPosIdRequest;

    /**
     * @param targetWorker the worker that asks for the ad, null for the SDK's own loads
     * @param sceneAdId    the position
     * @param sessionId    the load that asks for it
     */
    public AdLoader(AdWorker targetWorker, String sceneAdId, String sessionId, AdSource source,
            PositionConfigBean.PositionConfigItem config) {
        this.targetWorker = targetWorker;
        this.sceneAdId = sceneAdId;
        this.sessionId = sessionId;
        this.source = source;
        this.config = config;
    }

    /**
     * Asks the network for the ad; the callback hears when it is loaded or has failed.
     */
    public void load(final SimpleAdListener callback) {
        // Set before the request, so the loader reads as loading while loadAd runs.
        loading = true;
        source.loadAd(this, new SimpleAdListener() {
            @Override
            public void onAdLoaded() {
                // Both answers clear loading before the caller hears, so the caller already sees
                // the final state.
                loading = false;
                succeed = true;
                callback.onAdLoaded();
            }

            @Override
            public void onAdFailed(String errorMsg) {
                loading = false;
                callback.onAdFailed(errorMsg);
            }
        });
    }

    /**
     * Shows the ad for a worker; shown by another worker than the one that asked for it, it is a transfer show.
     */
    public void show(AdWorker worker, Activity activity, AdWorkerParams params, SimpleAdListener listener) {
        // Compares by identity. For a transfer, the latest such worker is kept, and the flag is
        // never cleared.
        if (worker != targetWorker) {
            showCacheAdWorker = worker;
            hasTransferShow = true;
        }
        source.showAd(activity, this, params, listener);
    }

    public AdWorker getTargetWorker() {
        return targetWorker;
    }

    public AdWorker getShowCacheAdWorker() {
        return showCacheAdWorker;
    }

    public AdSource getSource() {
        return source;
    }

    public String getSceneAdId() {
        return sceneAdId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPositionId() {
        // The ad code's id (adId), not the scene id given to the constructor; SdkExample prints
        // code-b for its best pooled ad.
        return config.adId;
    }

    public int getPositionType() {
        return config.adType;
    }

    public String getAdPosId() {
        return config.adPosId;
    }

    public double getEcpm() {
        return config.ecpm;
    }

    /**
     * The ecpm that orders the ad among others
     */
    public double getEcpmByProperty() {
        // Equal to the configured ecpm, so CacheItem's order follows PositionConfigItem.ecpm.
        return getEcpm();
    }

    public int getPriorityS() {
        return config.priority;
    }

    public int getWeightL() {
        return config.weight;
    }

    public boolean isBiddingMode() {
        return config.bidding;
    }

    public boolean isMultilevelMode() {
        return config.multilevel;
    }

    /**
     * @return how long the ad may stay cached, in milliseconds
     */
    public long getCacheLifetime() {
        // The default 30 minutes gives 1,800,000 ms; 0 gives 0.
        return TimeUnit.MINUTES.toMillis(config.cacheMinutes);
    }

    public boolean isSupportCache() {
        // False for 0 and for any negative value.
        return config.cacheMinutes > 0;
    }

    /**
     * @return this loader once its ad has loaded, else null
     */
    public AdLoader getSucceedLoader() {
        // Null until a load has succeeded.
        return succeed ? this : null;
    }

    public AdLoader toCache() {
        // Returns this so the call can be chained.
        cache = true;
        return this;
    }

    public boolean isCache() {
        return cache;
    }

    public boolean isHasTransferShow() {
        return hasTransferShow;
    }

    public StatisticsAdBean getStatisticsAdBean() {
        return statisticsAdBean;
    }

    public void setImpressionOrder(int impressionOrder) {
        this.impressionOrder = impressionOrder;
    }

    public int getCacheQuoteCount() {
        return cacheQuoteCount.get();
    }

    public void addCacheQuoteCount() {
        cacheQuoteCount.incrementAndGet();
    }

    public boolean isAdCodeSharePoolCache() {
        return adCodeSharePoolCache;
    }

    /**
     * The pool flags are only ever set, never cleared.
     */
    public void setAdCodeSharePoolCache() {
        adCodeSharePoolCache = true;
    }

    public boolean isHighEcpmPoolCache() {
        return highEcpmPoolCache;
    }

    public void setHighEcpmPoolCache() {
        highEcpmPoolCache = true;
    }

    public void setBottomAdPoolCache() {
        bottomAdPoolCache = true;
    }

    public void setVADPosIdRequest() {
        vadPosIdRequest = true;
    }
}
