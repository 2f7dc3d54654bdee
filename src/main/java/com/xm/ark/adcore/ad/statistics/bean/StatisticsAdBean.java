/*
 * Holds a pooled ad's ecpm and a pool description for statistics, printed by toString.
 */
package com.xm.ark.adcore.ad.statistics.bean;

/**
 * What the statistics report of one ad.
 */
public class StatisticsAdBean {

    private double adPoolCachePlacementEcpm;

    private String cachePoolStrWhenAdShow;

    public void setAdPoolCachePlacementEcpm(double adPoolCachePlacementEcpm) {
        this.adPoolCachePlacementEcpm = adPoolCachePlacementEcpm;
    }

    public void setCachePoolStrWhenAdShow(String cachePoolStrWhenAdShow) {
        this.cachePoolStrWhenAdShow = cachePoolStrWhenAdShow;
    }

    @Override
    public String toString() {
        // With no pool string set, this prints {ecpm=40.0, pool=null}.
        return "{ecpm=" + adPoolCachePlacementEcpm + ", pool=" + cachePoolStrWhenAdShow + "}";
    }
}
