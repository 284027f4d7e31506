/*
 * Overrides the cache lifecycle hooks, every load entry point, cache configuration, pausing and
 * memory-cache clearing with empty bodies, so calls to them start no work and touch no cache. Only
 * getResources still does something, and it returns the value from the superclass.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.taltevel.common.imagecache.target.ImageTarget;

public class NoOpImageWorker extends ImageCacheManager {

    NoOpImageWorker(Context context) {
        super(context);
    }

    @Override
    protected void onResume() {}

    @Override
    protected void onPause() {}

    @Override
    protected void onDestroyCache() {}

    @Override
    protected void onCloseCache() {}

    @Override
    public void load(Object data, ImageView imageView) {}

    @Override
    public void load(Object data, ImageView imageView, LoadCallback callback) {
    }

    @Override
    public void loadImage(String key, @NonNull ImageTarget target, @NonNull ImageRequest request){}

    @Override
    public void load(Object data, ImageView imageView, boolean loadAsync, LoadCallback callback,
                     PlaceholderProvider provider, ImageLoadCallback errorHandler) {
    }

    @Override
    public void setCacheConfig(CacheKeyUtil.Config config) {
    }

    @Override
    public void setExitTasksEarly(boolean exitTasksEarly) {}

    @Override
    public void clearMemoryCache() {}

    @Override
    public Resources getResources() {
        return super.getResources();
    }
}
