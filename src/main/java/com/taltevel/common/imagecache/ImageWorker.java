package com.taltevel.common.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import com.taltevel.common.imagecache.drawable.ForwardingDrawable;
import com.taltevel.common.imagecache.target.ImageTarget;
import com.taltevel.common.imagecache.target.ImageViewTarget;
import com.taltevel.common.util.Platform;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class wraps up completing some arbitrary long running work when
 * loading a drawable to an ImageViews. It handles things like using a memory
 * and disk cache, running the work in a background thread and setting a
 * placeholder drawable if required.
 */
public abstract class ImageWorker {
    /**
     * One lock per source. Two tasks for the same source therefore load one at a time, and the
     * second finds the first's bitmap in the cache.
     */
    private final Map<String, ReentrantLock> lockMap = new WeakHashMap<String, ReentrantLock>();
    protected Resources resources;
    private CacheKeyUtil diskCache;
    private CacheKeyUtil.Config cacheConfig;
    private boolean loadingEnabled = true;
    private boolean exiting = false;
    protected boolean exitTasksEarly = false;
    private final Object pauseLock = new Object();

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * Loads an image specified by the data parameter into an ImageView.
     *
     * @param data      The source of the image.
     * @param imageView The ImageView to bind the image to.
     */
    public void load(Object data, ImageView imageView) {
        load(data, imageView, null);
    }

    /**
     * Loads an image specified by the data parameter into an ImageView.
     *
     * @param data      The source of the image.
     * @param imageView The ImageView to bind the image to.
     * @param callback  Callback when bitmap ready.
     */
    public void load(Object data, ImageView imageView, LoadCallback callback) {
        load(data, imageView, true, callback, null, null);
    }

    /**
     * A null source is dropped without any callback. A cache hit is shown right away on the
     * calling thread; otherwise a task starts unless the target already runs one for this source.
     */
    public void loadImage(String source, @NonNull ImageTarget target, @NonNull ImageRequest request) {
        if (source == null) {
            return;
        }
        String cacheKey = buildKey(source, target, request);
        BitmapDrawable value = null;
        if (diskCache != null) {
            value = diskCache.getCachedDrawable(cacheKey);
        }
        if (value != null) { // found cached
            showMemCached(source, target, request, value);
        } else if (cancelPotentialWork(source, target)) {
            startWork(source, target, request, cacheKey);
        }
    }

    private String buildKey(String source, @NonNull ImageTarget target, @NonNull ImageRequest request) {
        String cacheKey;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cacheKey = CacheKeys.build(String.valueOf(source), target, request);
        } else {
            cacheKey = CacheKeys.buildInto(String.valueOf(source), target, request, new StringBuilder());
        }
        return cacheKey;
    }

    private void startWork(String source, @NonNull ImageTarget target,
                           @NonNull ImageRequest request, String cacheKey) {
        // The lock is keyed by source, not by cacheKey, so requests that differ only in options
        // still share it.
        final BitmapWorkerTask task = new BitmapWorkerTask(cacheKey, target, request, getLock(source));
        if (request.loadAsync) {
            // Only async loads show the placeholder and notify the loading listener.
            if (request.placeholder != null) {
                target.setDrawable(request.processDrawable(request.placeholder));
            }
            if (request.loadingListener != null) {
                request.loadingListener.onLoadingStarted();
            }
        }
        // Must follow the placeholder, because the AsyncDrawable forwards to whatever the target
        // shows now (transparent if nothing). It must also be in place before the task runs, since
        // the task checks it to confirm it still owns the target.
        target.setDrawable(AsyncDrawable.create(target.getDrawable(), task));

        if (request.loadAsync) {
            task.executeOnExecutor(AsyncImageTask.TASK_EXECUTOR, String.valueOf(source));
        } else {
            task.executeInline(String.valueOf(source));
        }
    }

    /**
     * The callback hears of the hit even when the error handler then intercepts it. The target's
     * drawable is replaced only without interception.
     */
    private void showMemCached(String source, @NonNull ImageTarget target,
                               @NonNull ImageRequest request, BitmapDrawable value) {
        if (request.callback != null) {
            request.callback.onLoaded(String.valueOf(source), value, ImageSource.MemCache);
        }
        if (!request.errorHandler.interceptBitmap(value.getBitmap(), ImageSource.MemCache)) {
            cancelViewWork(request.transformEnabled, target);
            target.setDrawable(request.prepareDrawable(value, resources, ImageSource.MemCache));
        }
    }

    /**
     * Loads an image specified by the data parameter into an ImageView.
     *
     * @param data         The source of the image.
     * @param imageView    The ImageView to bind the image to.
     * @param async        Whether to load in the background.
     * @param callback     Callback when bitmap ready.
     * @param provider     Placeholder provider.
     * @param errorHandler Handler that may take over the loaded bitmap.
     */
    public void load(Object data, ImageView imageView, boolean async, LoadCallback callback,
                     PlaceholderProvider provider, ImageLoadCallback errorHandler) {
        ImageLoader.load(String.valueOf(data))
                .loadAsync(async).placeholderProvider(provider)
                .errorHandler(errorHandler).into(imageView, callback);
    }

    /**
     * Sets the cache configuration to use with this ImageWorker and initializes the cache.
     *
     * @param config
     */
    public void setCacheConfig(CacheKeyUtil.Config config) {
        cacheConfig = config;
        diskCache = CacheKeyUtil.create(cacheConfig);
        new WorkerCommandTask().execute(WorkerCommandTask.CMD_INIT);
    }

    protected CacheKeyUtil getDiskCache() {
        return diskCache;
    }

    /**
     * Cancels any pending work attached to the provided ImageTarget.
     *
     * @param source
     * @param target
     */
    public static boolean cancelPotentialWork(Object source, @NonNull ImageTarget target) {
        // Returns false only when the target's task is already loading this source. task.key is
        // set only once doInBackground starts, so a task still queued always counts as different
        // work and is cancelled.
        final BitmapWorkerTask task = getBitmapWorkerTask(target);

        if (task != null) {
            final String taskName = task.key;

            if ((taskName == null) || (!taskName.equals(source))) {
                task.cancel(true);
                Log.d("ImageWorker", "cancelPotentialWork - " +
                        "cancelled work for " + source);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * @param target The ImageTarget to use.
     * @return Retrieve the currently active work task (if any) associated with this ImageTarget.
     * null if there is no such task.
     */
    @Nullable
    private static BitmapWorkerTask getBitmapWorkerTask(ImageTarget target) {
        // Also yields null once the task has been detached or collected, because the AsyncDrawable
        // holds it weakly.
        if (target == null) {
            return null;
        }
        final Drawable drawable = target.getDrawable();
        if (drawable == null || !(drawable instanceof AsyncDrawable)) {
            return null;
        }
        final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
        return asyncDrawable.getTask();
    }

    /**
     * Called when the processing is complete and the final drawable should be
     * set on the ImageView.
     *
     * @param target The ImageTarget to use.
     * @param source
     * @param request
     */
    protected void displayDrawable(ImageTarget target, Drawable drawable,
                                   ImageSource source, ImageRequest request) {
        // The cross-fade runs from transparent to the image over 200 ms, not from the previous
        // drawable.
        if (target == null) {
            return;
        }
        cancelViewWork(request.transformEnabled, target);
        drawable = request.prepareDrawable(drawable, resources, source);
        if (request.crossFade) {
            final TransitionDrawable td =
                    new TransitionDrawable(new Drawable[]{
                            new ColorDrawable(Color.TRANSPARENT),
                            drawable});
            target.setDrawable(td);
            td.startTransition(200);
        } else {
            target.setDrawable(drawable);
        }
    }

    private static void cancelViewWork(boolean transformEnabled, ImageTarget target) {
        if (transformEnabled && target instanceof ImageViewTarget) {
            ImageViewTarget iv = (ImageViewTarget) target;
            iv.prepareForTransform();
        }
    }

    /**
     * Subclasses should override this to define any processing work that must be run on a worker thread.
     *
     * @return The processed bitmap and where it came from.
     */
    protected abstract LoadResult processBitmap(Object data, int width, int height,
                                                ImageRequest request) throws ImageLoadException;

    /**
     * Pauses background work while set; clearing it wakes waiting tasks.
     *
     * @param exitTasksEarly
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        synchronized (pauseLock) {
            this.exitTasksEarly = exitTasksEarly;
            // Only clearing the flag wakes waiters. Setting it takes effect when a task next
            // reaches the wait in loadBitmap.
            if (!this.exitTasksEarly) {
                pauseLock.notifyAll();
            }
        }
    }

    ReentrantLock getLock(String cacheKey) {
        synchronized (lockMap) {
            ReentrantLock lock = lockMap.get(cacheKey);
            if (lock == null) {
                lock = new ReentrantLock();
                lockMap.put(cacheKey, lock);
            }
            return lock;
        }
    }

    protected void onResume() {
        if (diskCache != null) {
            diskCache.init();
        }
    }

    protected void onPause() {
        if (diskCache != null) {
            diskCache.flush();
        }
    }

    protected void onDestroyCache() {
        if (diskCache != null) {
            diskCache.clear();
        }
    }


    /**
     * Nulling the cache makes later loads skip every cache lookup and write until setCacheConfig
     * runs again.
     */
    protected void onCloseCache() {
        if (diskCache != null) {
            diskCache.close();
            diskCache = null;
        }
        clearLocks();
    }

    private void clearLocks() {
        synchronized (lockMap) {
            lockMap.clear();
        }
    }

    public void clearMemoryCache() {
        AsyncImageTask.reset();
    }

    /**
     * A null bitmap means nothing was loaded. The task then returns null, and onPostExecute shows
     * nothing and calls no callback.
     */
    public static class LoadResult {
        ImageSource loadedFrom;
        Bitmap bitmap;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    public class BitmapWorkerTask extends AsyncImageTask<String, Void, BitmapDrawable> {
        private String key;
        private String cacheKey;
        private final ImageTarget target;
        private int width;
        private int height;
        private ImageRequest request;
        private ReentrantLock lock;
        private ImageSource loadedFrom;
        private boolean failed = false;
        private boolean memoryHit = false;
        private ImageException error;

        /**
         * Constructor of <code>BitmapWorkerTask</code>
         *
         * @param target           to bind the decoded bitmap to and obtain the target size in the
         *                         case of requests for the target to be sized automatically.
         * @param cacheKey
         * @param request
         * @param lock
         */
        public BitmapWorkerTask(String cacheKey, ImageTarget target, @NonNull ImageRequest request, ReentrantLock lock) {
            this.cacheKey = cacheKey;
            this.target = target;
            // The size is fixed when the task is created; a target measured later does not change
            // it.
            this.width = SizeResolver.resolveWidth(target, request);
            this.height = SizeResolver.resolveHeight(target, request);
            this.request = request;
            this.lock = lock;
        }

        /**
         * Background processing.
         */
        @Override
        protected BitmapDrawable doInBackground(String... params) {
            Log.d("ImageWorker", "doInBackground - starting work");
            this.key = params[0];

            // Held across the cache check and the load, so a second task for the same source waits
            // and then finds the first's result.
            lock.lock();
            try {
                // Returns null, with no failure report, when the task was cancelled, the target
                // was released or now holds another task, or the worker is exiting.
                if (!isCancelledWork()) {
                    return null;
                }

                if (diskCache != null) {
                    // Check the cache in the background thread
                    BitmapDrawable dr = diskCache.getCachedDrawable(cacheKey);

                    if (dr != null) {
                        // This routes onPostExecute through showMemCached, which skips the
                        // cross-fade.
                        memoryHit = true;
                        return dr;
                    }
                }

                // Not cached under the full key: load it
                return loadBitmap();
            } catch (ImageLoadException ex) {
                // onPostExecute reports this error through callback.onFailed.
                failed = true;
                error = ex.error;
                return null;
            } finally {
                lock.unlock();
            }
        }

        private BitmapDrawable loadBitmap() throws ImageLoadException {
            Bitmap bmp = null;
            BitmapDrawable value = null;
            // Wait here if work is paused and the task is not cancelled
            String k = String.valueOf(key);
            // Both setExitTasksEarly(false) and onCancelled notify pauseLock. A cancelled task
            // leaves the wait, and an interrupt only re-runs the check.
            synchronized (pauseLock) {
                while (exitTasksEarly && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // Check the bitmap cache, keyed by the source only
            if (diskCache != null && isCancelledWork()) {
                bmp = diskCache.getCachedBitmap(k);
                if (bmp != null) {
                    loadedFrom = ImageSource.DiskCache;
                }
            }

            // processBitmap runs only on a bitmap-cache miss, and only while the task still owns a
            // live target.
            if (bmp == null && !isCancelled() && isStillAttached() && !exiting) {
                LoadResult loadResult = processBitmap(key, width, height, request);
                if (loadResult.bitmap != null) {
                    bmp = loadResult.bitmap;
                    loadedFrom = loadResult.loadedFrom;
                }
            }

            if (bmp != null) {
                if (Platform.isModernSdk()) {
                    value = new BitmapDrawable(resources, bmp);
                } else {
                    value = new CompatBitmapDrawable(resources, bmp);
                }
                // Add final bitmap to caches
                if (diskCache != null) {
                    // The result is stored under two keys. cacheKey holds this request's drawable;
                    // the bare source holds the bitmap for any later request for the same source.
                    diskCache.putDrawable(cacheKey, value);
                    diskCache.putBitmap(k, value);
                }
            }

            Log.d("ImageWorker", "doInBackground - finished work");
            return value;
        }

        private boolean isCancelledWork() {
            return !isCancelled() && isStillAttached() && !exiting;
        }

        private boolean isStillAttached() {
            if (!target.isReleased()) {
                final Drawable drawable = target.getDrawable();
                if (drawable == null || !(drawable instanceof AsyncDrawable)) {
                    return false;
                }
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask() == this;
            }
            return false;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            if (failed) {
                releaseView();
                request.callback.onFailed(key, error);
            } else if (memoryHit) {
                ImageTarget attached = getAttachedView();
                releaseView();
                if (attached != null) {
                    showMemCached(key, target, request, drawable);
                }
            } else {
                // Must come before releaseView. Once the task is detached, getBitmapWorkerTask no
                // longer returns it, and av would be null.
                ImageTarget av = getAttachedView();
                releaseView();
                // Cancelled or empty results are dropped without any callback.
                if (!isCancelled() && !exiting && drawable != null) {
                    if (av != null && !av.isReleased()) {
                        request.callback.onLoaded(key, drawable, loadedFrom);
                        if (!request.errorHandler.interceptBitmap(drawable.getBitmap(), loadedFrom)) {
                            displayDrawable(av, drawable, loadedFrom, request);
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable drawable) {
            super.onCancelled(drawable);
            releaseView();
            // Wakes a task parked in the pause wait so it can see the cancellation and finish.
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
            request.callback.onCancelled(String.valueOf(key));
        }

        /**
         * Detaches only when the target still holds this task, so a newer task's AsyncDrawable is
         * left alone.
         */
        private void releaseView() {
            if (target.getDrawable() != null) {
                Drawable drawable = target.getDrawable();
                if (drawable instanceof AsyncDrawable) {
                    AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                    if (this == asyncDrawable.getTask()) {
                        asyncDrawable.detachTask();
                    }
                }
            }
        }

        private ImageTarget getAttachedView() {
            if (this == getBitmapWorkerTask(target)) {
                return target;
            }
            return null;
        }
    }

    /**
     * A drawable with a reference to the actual worker task
     */
    public static class AsyncDrawable extends ForwardingDrawable {
        /**
         * Held weakly so the drawable does not keep a task alive. detachTask clears it early, so
         * ownership checks against this drawable fail from then on.
         */
        private final WeakReference<BitmapWorkerTask> taskRef;

        public static AsyncDrawable create(@Nullable Drawable base, BitmapWorkerTask bitmapWorkerTask) {
            if (base == null) {
                base = new ColorDrawable(Color.TRANSPARENT);
            }
            return new AsyncDrawable(base, bitmapWorkerTask);
        }

        private AsyncDrawable(@NonNull Drawable base, BitmapWorkerTask bitmapWorkerTask) {
            super(base);
            taskRef = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        @Nullable
        public BitmapWorkerTask getTask() {
            return taskRef.get();
        }

        public void detachTask() {
            taskRef.clear();
        }
    }

    protected class WorkerCommandTask extends AsyncImageTask {
        private static final int CMD_PAUSE = 0;
        private static final int CMD_RESUME = 1;
        private static final int CMD_DESTROY_CACHE = 2;
        private static final int CMD_CLOSE_CACHE = 3;

        /**
         * Initialising runs the resume path, which calls diskCache.init().
         */
        private static final int CMD_INIT = CMD_RESUME;

        protected Void executeCommand(Object... params) {
            // Unknown commands do nothing.
            switch ((Integer) params[0]) {

                case CMD_PAUSE:
                    onPause();
                    break;
                case CMD_RESUME:
                    onResume();
                    break;
                case CMD_DESTROY_CACHE:
                    onDestroyCache();
                    break;
                case CMD_CLOSE_CACHE:
                    onCloseCache();
                    break;
                default:
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return executeCommand(params);
        }
    }
}
