/*
 * Switches a worker from a pooled ad to its replacement.
 */
package com.xm.ark.adcore.ad.loader;

import com.xm.ark.adcore.core.AdWorker;

public final class LoaderTransfer {

    private LoaderTransfer() {
    }

    /**
     * The worker of a reusable ad that leaves its pool stops using it and takes the respective ad, if any.
     */
    public static void transfer(AdLoader reusable, AdLoader respective) {
        AdWorker worker = reusable.getTargetWorker();
        // Only a worker still using this exact loader is switched; a null respective leaves it
        // with none.
        if (worker != null && worker.isUsingLoader(reusable)) {
            worker.setUsingLoader(respective);
        }
    }
}
