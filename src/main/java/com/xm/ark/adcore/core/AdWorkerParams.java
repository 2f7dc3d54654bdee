/*
 * Carries the display options of an ad worker: its one field is the container view a banner ad is
 * drawn into, null until set.
 */
package com.xm.ark.adcore.core;

import android.view.ViewGroup;

/**
 * How an {@link AdWorker} shows its ad.
 */
public class AdWorkerParams {

    private ViewGroup bannerContainer;

    public ViewGroup getBannerContainer() {
        return bannerContainer;
    }

    public void setBannerContainer(ViewGroup bannerContainer) {
        this.bannerContainer = bannerContainer;
    }
}
