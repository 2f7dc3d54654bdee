/*
 * Turns cache events into INFO log lines under one tag, each naming the event, its type and the ad
 * bean's string form; nothing is sent anywhere else.
 */
package unnamed;

import android.util.Log;

import com.xm.ark.adcore.ad.statistics.bean.StatisticsAdBean;

/**
 * Reports what happens to cached ads.
 */
public final class CacheStatistics {

    static final String TAG = "CacheStatistics";

    private CacheStatistics() {
    }

    /**
     * A cached ad was passed over because it is still loading.
     */
    public static void reportLoadingSkipped(StatisticsAdBean bean, int type) {
        Log.i(TAG, "loading skipped, type=" + type + ", ad=" + bean);
    }

    /**
     * A cached ad left its pool: removeType 1 when it expired, 2 when it was shown by a transfer.
     */
    public static void reportCacheRemoved(StatisticsAdBean bean, String scene, int removeType, String positionId) {
        // AdPoolCacheTest reads these lines back and checks that the first one names the expired
        // ad.
        Log.i(TAG, "cache removed, type=" + removeType + ", scene=" + scene + ", position=" + positionId + ", ad=" + bean);
    }
}
