/*
 * Wraps a pooled AdLoader with its entry time, so pools can order items by ecpm and drop those
 * past the loader's cache lifetime.
 */
package com.xm.ark.adcore.ad.loader.cache;

import android.os.SystemClock;

import com.xm.ark.adcore.ad.loader.AdLoader;

/**
 * An ad in a pool, with the time it went in.
 */
public class CacheItem extends PrioritizedLoader {

    /**
     * elapsedRealtime counts from boot and does not move with the wall clock.
     */
    private final long createTime = SystemClock.elapsedRealtime();

    private volatile boolean invalid;

    private CacheItem(AdLoader loader) {
        super(loader);
    }

    public static CacheItem of(AdLoader loader) {
        return new CacheItem(loader);
    }

    /**
     * Highest ecpm first; ads of the same ecpm in a fixed order, so that an item of the same loader is found.
     */
    @Override
    public int compareTo(PrioritizedLoader o) {
        // The same loader compares equal, so a sorted set finds its item. Different loaders of
        // equal ecpm never compare equal, so neither is dropped as a duplicate.
        if (loader == o.loader) {
            return 0;
        }
        // Arguments reversed for descending order: ecpm 40 against 25 gives -1, so 40 comes first.
        int byEcpm = Double.compare(o.loader.getEcpmByProperty(), loader.getEcpmByProperty());
        if (byEcpm != 0) {
            return byEcpm;
        }
        return System.identityHashCode(loader) < System.identityHashCode(o.loader) ? -1 : 1;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * @return whether the ad has been in the pool longer than it may be cached
     */
    public boolean isExpired() {
        // With 30 cache minutes, the item expires once more than 1,800,000 ms have passed.
        return SystemClock.elapsedRealtime() - createTime > loader.getCacheLifetime();
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }
}
