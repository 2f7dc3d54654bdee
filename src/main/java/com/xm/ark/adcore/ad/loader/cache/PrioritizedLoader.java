/*
 * Wraps an AdLoader so that loaders can be ordered by eCPM, highest first.
 */
package com.xm.ark.adcore.ad.loader.cache;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xmiles.step_xmiles.StringLookup;

public class PrioritizedLoader implements Comparable<PrioritizedLoader> {

    public final AdLoader loader;

    public PrioritizedLoader(AdLoader loader) {
        this.loader = loader;
    }

    @Override
    public int compareTo(PrioritizedLoader o) {
        // 按出价从高到低排序
        if (this.loader == o.loader) {
            return 0;
        }
        // Distinct loaders with equal getEcpmByProperty() values get 1, so they never compare as
        // 0. For eCPM 5 against 3 the result is -1, which puts 5 first.
        return loader.getEcpmByProperty() > o.loader.getEcpmByProperty() ? -1 : 1;
    }

    @Override
    public String toString() {
        return StringLookup.get("") + loader.getPriorityS()
                + StringLookup.get("") + loader.getWeightL()
                + StringLookup.get("") + loader.getPositionId()
                + StringLookup.get("") + loader.getSource().getSourceType()
                + StringLookup.get("") + loader.getEcpm() + "}";
    }

}
