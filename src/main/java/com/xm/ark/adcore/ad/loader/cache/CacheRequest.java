/*
 * Carries the options of one pool lookup: the prefixed cache key, a position id, a pool name, an
 * optional loader and three flags. The constructor is private, so instances come only from
 * Builder.build(). The getters are package-private, so only classes in this package read them.
 */
package com.xm.ark.adcore.ad.loader.cache;

import com.xm.ark.adcore.ad.loader.AdLoader;

public class CacheRequest {

    private String cacheKey;

    private boolean preferCache;

    private boolean allowFallback;

    private boolean allowExpired;

    private String positionId;

    private AdLoader loader;

    private String poolName;

    String getPositionId() {
        return positionId;
    }

    boolean isPreferCache() {
        return preferCache;
    }

    boolean isAllowExpired() {
        return allowExpired;
    }

    AdLoader getLoader() {
        return loader;
    }

    String getPoolName() {
        return poolName;
    }

    boolean isAllowFallback() {
        return allowFallback;
    }

    String getCacheKey() {
        return cacheKey;
    }

    private CacheRequest() {
    }

    /**
     * Fields that are never set keep Java defaults: false for the three flags and null for the
     * strings and the loader. A request built from create(key) alone therefore has preferCache,
     * allowFallback and allowExpired all false.
     */
    public static final class Builder {

        private String cacheKey;
        private String positionId;
        private String poolName;
        private boolean preferCache;
        private boolean allowFallback;
        private boolean allowExpired;
        private AdLoader loader;

        /**
         * cacheKey is the only value fixed when the builder is created.
         */
        private Builder(String cacheKey) {
            this.cacheKey = cacheKey;
        }

        public static Builder create(String cacheKey) {
            return new Builder(cacheKey);
        }

        public Builder setPositionId(String positionId) {
            this.positionId = positionId;
            return this;
        }

        public Builder setPreferCache(boolean preferCache) {
            this.preferCache = preferCache;
            return this;
        }

        public Builder setAllowFallback(boolean allowFallback) {
            this.allowFallback = allowFallback;
            return this;
        }

        public Builder setAllowExpired(boolean allowExpired) {
            this.allowExpired = allowExpired;
            return this;
        }

        public Builder setLoader(AdLoader loader) {
            this.loader = loader;
            return this;
        }

        public Builder setPoolName(String poolName) {
            this.poolName = poolName;
            return this;
        }

        /**
         * Copies all seven builder fields into a fresh request, so later setter calls on the same
         * builder do not change requests already built.
         */
        public CacheRequest build() {
            CacheRequest request = new CacheRequest();
            request.cacheKey = this.cacheKey;
            request.poolName = this.poolName;
            request.positionId = this.positionId;
            request.loader = this.loader;
            request.preferCache = this.preferCache;
            request.allowExpired = this.allowExpired;
            request.allowFallback = this.allowFallback;
            return request;
        }
    }

}
