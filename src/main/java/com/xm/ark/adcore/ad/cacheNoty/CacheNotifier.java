/*
 * Runs one CacheDispatcher pass off the caller's thread; start returns at once.
 */
package com.xm.ark.adcore.ad.cacheNoty;

import com.xm.ark.base.utils.thread.CommonCachedExecutors;

/**
 * Starts a {@link CacheDispatcher}: on a worker thread, the callback gets the best cached ad of each position type.
 */
public final class CacheNotifier {

    private CacheNotifier() {
    }

    public static void start(CacheCallback callback) {
        // A new dispatcher for each call.
        CommonCachedExecutors.runInThread(() -> new CacheDispatcher(callback).dispatch());
    }
}
