/*
 * Base for listeners, so callers override only the events they need; AdLoader and AdWorker wrap
 * one listener in another.
 */
package com.xm.ark.adcore.ad.listener;

/**
 * The callbacks of an ad; each does nothing unless overridden.
 */
public class SimpleAdListener {

    public void onAdLoaded() {
    }

    public void onAdFailed(String errorMsg) {
    }

    public void onAdShowed() {
    }

    public void onAdShowFailed() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onVideoFinish() {
    }

    public void onRewardFinish() {
    }

    public void onStimulateSuccess() {
    }
}
