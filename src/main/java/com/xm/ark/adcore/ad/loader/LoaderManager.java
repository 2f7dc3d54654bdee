/*
 * Fills the bottom pool from the positions that AdConfig lists under bottomPositions. For each
 * position with a saved config, it builds one AdLoader per ad code whose platform has a network
 * and loads it. Only the ads that load are added to AdPoolCache.policy() under the position name.
 */
package com.xm.ark.adcore.ad.loader;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.listener.SimpleAdListener;
import com.xm.ark.adcore.ad.loader.cache.AdConfigCache;
import com.xm.ark.adcore.ad.loader.cache.AdPoolCache;
import com.xm.ark.adcore.ad.loader.config.AdConfig;
import com.xm.ark.adcore.ad.source.AdSource;

/**
 * Loads the ads that the SDK keeps for itself.
 */
public final class LoaderManager {

    private static final LoaderManager instance = new LoaderManager();

    public static LoaderManager getInstance() {
        return instance;
    }

    /**
     * Loads the ads of the bottom (fallback) positions named by the global config into the bottom pool, each under
     * its position.
     */
    public void loadBottomAds() {
        // Re-read from the saved global config on each call; an unset entry gives no positions.
        for (final String position : AdConfig.getInstance().getBottomPositions()) {
            PositionConfigBean config = AdConfigCache.getPositionConfig(position);
            if (config == null || config.getAdConfig() == null) {
                continue;
            }
            for (PositionConfigBean.PositionConfigItem item : config.getAdConfig()) {
                AdSource source = AdSource.forPlatform(item.adPlatform);
                if (source == null) {
                    continue;
                }
                // Null worker and session mark an SDK load, so LoaderTransfer finds no worker to
                // switch for these loaders.
                final AdLoader loader = new AdLoader(null, position, null, source, item);
                // Only onAdLoaded is overridden, so a failed load is dropped silently.
                loader.load(new SimpleAdListener() {
                    @Override
                    public void onAdLoaded() {
                        AdPoolCache.policy().addLoader(position, loader);
                    }
                });
            }
        }
    }
}
