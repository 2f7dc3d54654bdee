package unnamed;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * An image load listener that hears only what it overrides.
 */
public class ImageLoadCallback extends SimpleImageLoadingListener {
}
