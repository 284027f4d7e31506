/*
 * Collects the options for one image load, with defaults of async loading, disk cache on,
 * cross-fade on, memory cache off, FIT_XY scaling and a centred focus point. It then freezes them
 * into an ImageRequest and hands that to the shared ImageCacheManager. into(LoadCallback) loads
 * into a SimpleImageTarget that takes its size from the builder. The view-target overloads
 * register the view with ImageLoader and may pass the builder itself to
 * ImageLoader.deferUntilSized until the view has a size. ensureDefaults must run before any
 * ImageRequest is made, so that its non-null callback and errorHandler are filled.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.taltevel.common.imagecache.drawable.ScalingDrawable.ScaleType;
import com.taltevel.common.imagecache.target.ImageViewTarget;
import com.taltevel.common.imagecache.target.SimpleImageTarget;
import com.taltevel.common.imagecache.target.ViewImageTarget;
import com.taltevel.common.imagecache.effect.ImageEffect;

import java.io.FileDescriptor;

public class ImageRequestBuilder {

    String source;
    PlaceholderProvider placeholderProvider;
    LoadCallback callback;
    ImageLoadCallback errorHandler;
    ImageLoadingListener loadingListener;
    Drawable placeholder;
    boolean loadAsync = true;
    ImageEffect transformation;
    int width, height;
    boolean transformEnabled = false;
    ScaleType scaleType = ScaleType.FIT_XY;
    PointF focusPoint = new PointF(0.5f, 0.5f);
    String key;
    boolean fadeIn = false;
    boolean memCacheEnabled = false;
    boolean diskCacheEnabled = true;
    boolean crossFade = true;

    public ImageRequestBuilder(@NonNull String source) {
        this.source = source;
    }

    public ImageRequestBuilder placeholderProvider(@NonNull PlaceholderProvider placeholderProvider) {
        this.placeholderProvider = placeholderProvider;
        return this;
    }

    public ImageRequestBuilder errorHandler(@NonNull ImageLoadCallback errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    public ImageRequestBuilder placeholder(@DrawableRes int placeholderResId) {
        // The resource is turned into a drawable right away through the shared manager's
        // Resources. A later call replaces it.
        placeholder = ImageCacheManager.getInstance().resources.getDrawable(placeholderResId);
        return this;
    }

    public ImageRequestBuilder loadAsync(boolean loadAsync) {
        this.loadAsync = loadAsync;
        return this;
    }

    public ImageRequestBuilder transformation(ImageEffect transformation) {
        this.transformation = transformation;
        return this;
    }

    public ImageRequestBuilder crossFade(boolean enable) {
        crossFade = enable;
        return this;
    }

    /**
     * Off: the download goes to a temporary file instead of the disk cache, and a load into a
     * view that has no size yet starts at once.
     */
    public ImageRequestBuilder cache(boolean enable) {
        diskCacheEnabled = enable;
        return this;
    }

    /**
     * The null callback is replaced by an ImageErrorCallback in ensureDefaults, so the load still
     * runs.
     */
    public void loadIntoNull() {
        into((LoadCallback) null);
    }

    public void into(LoadCallback callback) {
        this.callback = callback;
        ensureDefaults();

        ImageRequest request = new ImageRequest(this.callback, placeholderProvider,
                transformation, errorHandler, loadingListener, key, placeholder,
                loadAsync, width, height, transformEnabled, scaleType, focusPoint, fadeIn,
                memCacheEnabled, diskCacheEnabled, crossFade);
        // If width and height were never set, this target is given 0 for both.
        SimpleImageTarget target = new SimpleImageTarget();
        target.setWidth(width);
        target.setHeight(height);
        ImageCacheManager.getInstance().loadImage(source, target, request);
    }

    public void into(@NonNull ImageView view, LoadCallback cb) {
        into(new ImageViewTarget(view), cb);
    }

    public void into(@NonNull ImageView view) {
        into(new ImageViewTarget(view));
    }

    public void into(@NonNull ViewImageTarget target) {
        into(target, null);
    }

    public void into(@NonNull ViewImageTarget target, LoadCallback callback) {
        ImageLoader.trackView(target.getView());
        // Without a known size, wait until the target has been measured
        if (diskCacheEnabled && (width == 0 || height == 0)) {
            int zw = target.getWidth2();
            int zh = target.getHeight2();
            if (zw == 0 || zh == 0) {
                loadWhenSizeUnknown(target, callback);
                return;
            }
        }

        // The callback is stored only past the size check. The deferred path passes it on
        // separately, together with this builder.
        this.callback = callback;
        ensureDefaults();

        ImageRequest request = new ImageRequest(this.callback, placeholderProvider,
                transformation, errorHandler, loadingListener, key, placeholder,
                loadAsync, width, height, transformEnabled, scaleType, focusPoint, fadeIn,
                memCacheEnabled, diskCacheEnabled, crossFade);
        ImageCacheManager.getInstance().loadImage(source, target, request);
    }

    /**
     * Both fields must be non-null before an ImageRequest is built, because ImageWorker calls them
     * without checking for null.
     */
    private void ensureDefaults() {
        if (callback == null) {
            callback = new ImageErrorCallback();
        }
        if (errorHandler == null) {
            errorHandler = new DefaultImageListener();
        }
    }

    private void loadWhenSizeUnknown(ViewImageTarget target, LoadCallback callback) {
        ImageLoader.deferUntilSized(this, target, callback);
    }

    /**
     * Declines every bitmap and file descriptor, so ImageWorker always goes on to display the
     * loaded bitmap itself.
     */
    static class DefaultImageListener implements ImageLoadCallback {

        @Override
        public boolean interceptBitmap(Bitmap result, ImageSource from) {
            return false;
        }

        @Override
        public boolean interceptFileDescriptor(FileDescriptor fd) {
            return false;
        }
    }
}
