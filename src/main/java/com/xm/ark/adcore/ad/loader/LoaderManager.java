package com.xm.ark.adcore.ad.loader;

/**
 * Loads the ads that the SDK keeps for itself.
 */
public final class LoaderManager {

    private static final LoaderManager instance = new LoaderManager();

    public static LoaderManager getInstance() {
        return instance;
    }

    /**
     * Loads the bottom (fallback) ads into their pool.
     */
    public void loadBottomAds() {
    }
}
