/*
 * Base of the ad networks, found at run time through ServiceLoader by each ad code's platform
 * name; loaders and workers call it to load and show.
 */
package com.xm.ark.adcore.ad.source;

import android.app.Activity;

import com.xm.ark.adcore.ad.listener.SimpleAdListener;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.core.AdWorkerParams;

import java.util.ServiceLoader;

/**
 * An ad network. Each network on the class path names itself in
 * {@code META-INF/services/com.xm.ark.adcore.ad.source.AdSource}.
 */
public abstract class AdSource {

    /**
     * The platform name that the position configs use for this network
     */
    public abstract String getSourceType();

    /**
     * Fills the loader's ad code; answers on the main thread with {@code onAdLoaded} or {@code onAdFailed}.
     */
    public abstract void loadAd(AdLoader loader, SimpleAdListener callback);

    /**
     * Shows a loaded ad, in the params' banner container when there is one, reporting to the listener.
     */
    public abstract void showAd(Activity activity, AdLoader loader, AdWorkerParams params, SimpleAdListener listener);

    /**
     * @return the network of that platform, or null when no network on the class path serves it
     */
    public static AdSource forPlatform(String platform) {
        // Each call builds a new ServiceLoader, which instantiates the networks again; the search
        // uses AdSource's own class loader.
        for (AdSource source : ServiceLoader.load(AdSource.class, AdSource.class.getClassLoader())) {
            // Case-insensitive, so "StandIn" finds the "standin" network; a null platform matches
            // nothing and gives null.
            if (source.getSourceType().equalsIgnoreCase(platform)) {
                return source;
            }
        }
        return null;
    }
}
