package adnetwork.standin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xm.ark.adcore.ad.listener.SimpleAdListener;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.source.AdSource;
import com.xm.ark.adcore.core.AdWorkerParams;

/**
 * Stand-in for an ad network (an ad service, not rebuilt here), platform {@value #TYPE}. It fills every ad code that
 * has an id, answering on the main thread. A banner (shown with a banner container) is a plain text view in the
 * container; any other ad plays at once: shown, reward finished, video finished, closed.
 */
public class StandInAdSource extends AdSource {

    public static final String TYPE = "standin";

    @Override
    public String getSourceType() {
        return TYPE;
    }

    @Override
    public void loadAd(final AdLoader loader, final SimpleAdListener callback) {
        final boolean filled = !TextUtils.isEmpty(loader.getPositionId());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) {
                callback.onAdLoaded();
            } else {
                callback.onAdFailed("no fill: the ad code has no id");
            }
        });
    }

    @Override
    public void showAd(Activity activity, AdLoader loader, AdWorkerParams params, SimpleAdListener listener) {
        ViewGroup container = params != null ? params.getBannerContainer() : null;
        if (container != null) {
            TextView banner = new TextView(activity);
            banner.setText("Ad " + loader.getPositionId());
            container.removeAllViews();
            container.addView(banner);
            listener.onAdShowed();
            return;
        }
        listener.onAdShowed();
        listener.onRewardFinish();
        listener.onVideoFinish();
        listener.onAdClosed();
    }
}
