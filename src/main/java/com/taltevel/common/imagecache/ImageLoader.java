package com.taltevel.common.imagecache;

import android.view.View;
import android.view.ViewTreeObserver;

import com.taltevel.common.imagecache.target.ViewImageTarget;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entry point of the loader: load(url) starts a request builder. A load into a view that has no
 * size yet waits for the view's first layout; a newer load into the same view drops it.
 */
public class ImageLoader {

    /**
     * Whether displayed images get the cache wrapper: TRUE always, FALSE never, IGNORE leaves it
     * to each request.
     */
    public enum Mode {
        IGNORE,
        TRUE,
        FALSE
    }

    private static final Mode MODE = Mode.IGNORE;

    /**
     * Loads still waiting for their view to be measured, one per view.
     */
    private static final Map<View, WeakReference<ViewTreeObserver.OnPreDrawListener>> deferred =
            new WeakHashMap<View, WeakReference<ViewTreeObserver.OnPreDrawListener>>();

    public static ImageRequestBuilder load(String source) {
        return new ImageRequestBuilder(source);
    }

    public static Mode getMode() {
        return MODE;
    }

    /**
     * A new load into the view: the load still waiting on it is dropped.
     */
    public static void trackView(View view) {
        if (view == null) {
            return;
        }
        WeakReference<ViewTreeObserver.OnPreDrawListener> ref = deferred.remove(view);
        ViewTreeObserver.OnPreDrawListener listener = ref != null ? ref.get() : null;
        if (listener != null) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(listener);
            }
        }
    }

    /**
     * Runs builder.into(target, callback) again once the target's view has a size.
     */
    public static void deferUntilSized(final ImageRequestBuilder builder, final ViewImageTarget target,
                                       final LoadCallback callback) {
        final View view = target.getView();
        if (view == null) {
            return;
        }
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                    return true;
                }
                trackView(view);
                builder.into(target, callback);
                return true;
            }
        };
        deferred.put(view, new WeakReference<ViewTreeObserver.OnPreDrawListener>(listener));
        view.getViewTreeObserver().addOnPreDrawListener(listener);
    }
}
