/*
 * Holds the settings of one image load, fixed at construction, and turns a loaded drawable into
 * the layered drawable that is put on the target. ImageRequestBuilder fills every field and
 * ImageWorker reads them while it loads, caches and displays. prepareDrawable stacks the layers
 * from the inside out: the optional effect, then the focus and scale wrapper, then the cache
 * wrapper, and on older SDKs a compat wrapper on the outside. processDrawable applies only the
 * focus layer, and ImageWorker uses it for placeholders.
 */
package com.taltevel.common.imagecache;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taltevel.common.imagecache.drawable.CacheWrapperDrawable;
import com.taltevel.common.imagecache.drawable.FocusDrawable;
import com.taltevel.common.imagecache.drawable.ForwardingDrawable;
import com.taltevel.common.imagecache.drawable.ScalingDrawable.ScaleType;
import com.taltevel.common.imagecache.effect.ImageEffect;
import com.taltevel.common.util.Platform;

public class ImageRequest {

    @NonNull
    public final LoadCallback callback;
    @Nullable
    public final PlaceholderProvider placeholderProvider;
    @Nullable
    public final ImageEffect transformation;
    @NonNull
    public final ImageLoadCallback errorHandler;
    /**
     * When false, ImageWorker runs the task inline on the calling thread and does not show the
     * placeholder or notify loadingListener.
     */
    public final boolean loadAsync;
    public final Drawable placeholder;
    public final ImageLoadingListener loadingListener;
    public final String key;
    public final int width;
    public final int height;
    public final boolean transformEnabled;
    public final ScaleType scaleType;
    /**
     * Read only when transformEnabled is true. The builder's default is the centre, (0.5, 0.5).
     */
    @NonNull
    public final PointF focusPoint;
    public final boolean fadeIn;
    public final boolean memCacheEnabled;
    public final boolean diskCacheEnabled;
    /**
     * Only ImageWorker.displayDrawable uses this: it fades in from transparent over 200 ms. A
     * memory-cache hit shown by showMemCached never fades.
     */
    public final boolean crossFade;

    public ImageRequest(@NonNull LoadCallback callback,
                        PlaceholderProvider placeholderProvider,
                        @Nullable ImageEffect transformation,
                        @NonNull ImageLoadCallback errorHandler,
                        ImageLoadingListener loadingListener,
                        String key,
                        Drawable placeholder,
                        boolean loadAsync,
                        int width, int height,
                        boolean transformEnabled,
                        ScaleType scaleType,
                        @NonNull PointF focusPoint,
                        boolean fadeIn,
                        boolean memCacheEnabled,
                        boolean diskCacheEnabled,
                        boolean crossFade) {
        this.callback = callback;
        this.placeholderProvider = placeholderProvider;
        this.transformation = transformation;
        this.errorHandler = errorHandler;
        this.loadAsync = loadAsync;
        this.placeholder = placeholder;
        this.loadingListener = loadingListener;
        this.key = key;
        this.width = width;
        this.height = height;
        this.transformEnabled = transformEnabled;
        this.scaleType = scaleType;
        this.focusPoint = focusPoint;
        this.fadeIn = fadeIn;
        this.memCacheEnabled = memCacheEnabled;
        this.diskCacheEnabled = diskCacheEnabled;
        this.crossFade = crossFade;
    }

    /**
     * The order matters: the effect sees the raw drawable, and the cache wrapper encloses the
     * focus layer, so whatever the cache keeps already carries the scaling.
     */
    public Drawable prepareDrawable(Drawable base, Resources resources, ImageSource from) {
        return wrapForDisplay(
                wrapForCache(applyFocusPoint(transform(base)), resources, from));
    }

    public Drawable wrapForDisplay(Drawable base) {
        // Wrapping last keeps CompatDrawable as the outermost layer on older SDKs.
        if (!Platform.isModernSdk()) {
            base = new CompatDrawable(base);
        }
        return base;
    }

    private Drawable wrapForCache(Drawable base, Resources resources, ImageSource from) {
        // The global mode overrides the request's own setting. For example, mode IGNORE with
        // memCacheEnabled false (the builder's default) returns base unwrapped, mode TRUE always
        // wraps, and any other mode never wraps.
        ImageLoader.Mode mode = ImageLoader.getMode();
        // IGNORE falls back to the per-request setting
        boolean enableCache = mode == ImageLoader.Mode.IGNORE ? memCacheEnabled : mode == ImageLoader.Mode.TRUE;
        return enableCache ? new CacheWrapperDrawable(base, resources, from) : base;
    }

    private Drawable transform(Drawable base) {
        Drawable drawable = base;
        if (transformation != null) {
            drawable = transformation.apply(drawable);
            if (shouldVerify()) {
                checkTransformation(base, drawable);
            }
        }
        return drawable;
    }

    // Verification of transformation results is switched off.
    private boolean shouldVerify() {
        return false;
    }

    private void checkTransformation(Drawable base, Drawable newDrawable) {
        if (CompatDrawable.bitmapOf(base) != CompatDrawable.bitmapOf(newDrawable)) {
            throw new IllegalStateException("transformation not allowed change bitmap!");
        }
        if (!BitmapDrawable.class.isInstance(newDrawable) ||
                !ForwardingDrawable.class.isInstance(newDrawable)) {
            throw new IllegalStateException("transformation result must be a BitmapDrawable or ForwardingDrawable");
        }
    }

    private Drawable applyFocusPoint(Drawable base) {
        Drawable drawable = base;
        // When this is false, scaleType and focusPoint are ignored and base passes through
        // unchanged.
        if (transformEnabled) {
            FocusDrawable focusCompat = new FocusDrawable(base, scaleType);
            focusCompat.setFocusPoint(focusPoint);
            drawable = focusCompat;
        }
        return drawable;
    }

    /**
     * Placeholders get only the focus layer, with no effect and no cache wrapper.
     */
    public Drawable processDrawable(Drawable base) {
        return applyFocusPoint(base);
    }
}
