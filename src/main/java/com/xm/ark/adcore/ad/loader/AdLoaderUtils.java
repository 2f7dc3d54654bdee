/*
 * Null-tolerant read of an AdLoader's package-private loading flag for code outside the package.
 */
package com.xm.ark.adcore.ad.loader;

public final class AdLoaderUtils {

    private AdLoaderUtils() {
    }

    /**
     * @return whether the loader has asked its network for the ad and has no answer yet
     */
    public static boolean isLoading(AdLoader loader) {
        return loader != null && loader.loading;
    }
}
