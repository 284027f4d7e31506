package com.taltevel.common.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrovan.health.base.callback.HttpManager;
import com.taltevel.common.async.http.handler.FileResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * The app's image worker: set up once by init with the cache directory, then shared through
 * getInstance. Images not in the caches are downloaded with the app's shared HTTP client into the
 * disk cache file (or, when the request turns the disk cache off, into a temporary file) and
 * decoded from there.
 */
public class ImageCacheManager extends ImageWorker {

    private static volatile ImageCacheManager instance;

    ImageCacheManager(Context context) {
        super(context);
    }

    public static void init(Context context, String cacheDir) {
        ImageCacheManager manager = new ImageCacheManager(context);
        manager.setCacheConfig(new CacheKeyUtil.Config(cacheDir));
        instance = manager;
    }

    public static ImageCacheManager getInstance() {
        return instance;
    }

    /**
     * Writes the disk cache down to its size limit, in the background.
     */
    public void saveItems() {
        AsyncImageTask.TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                onPause();
            }
        });
    }

    @Override
    protected LoadResult processBitmap(Object data, int width, int height, ImageRequest request)
            throws ImageLoadException {
        String url = String.valueOf(data);
        CacheKeyUtil cache = getDiskCache();
        File file;
        try {
            if (request.diskCacheEnabled && cache != null) {
                file = cache.getDiskFile(url);
                File tmp = new File(file.getPath() + ".tmp");
                download(url, tmp);
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                    throw new IOException("cannot move " + tmp + " to " + file);
                }
            } else {
                file = File.createTempFile("image", ".tmp");
                download(url, file);
            }
        } catch (IOException e) {
            throw new ImageLoadException(ImageException.NetworkError, e);
        } catch (InterruptedException e) {
            throw new ImageLoadException(ImageException.NetworkError, e);
        } catch (IllegalArgumentException e) {
            // the client refuses a URL it cannot parse
            throw new ImageLoadException(ImageException.NetworkError, e);
        }

        try {
            LoadResult result = new LoadResult();
            if (!offerFile(file, request.errorHandler)) {
                result.bitmap = decode(file, width, height);
                if (result.bitmap == null) {
                    throw new ImageLoadException(ImageException.DecodeError, null);
                }
                result.loadedFrom = ImageSource.Network;
            }
            return result;
        } finally {
            if (!request.diskCacheEnabled || cache == null) {
                file.delete();
            }
        }
    }

    /**
     * Downloads through the shared client and waits until the body is in the file.
     */
    private static void download(String url, File file) throws IOException, InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        HttpManager.getSharedClient().download(url, new FileResponseHandler(file) {
            @Override
            public Throwable sendResponseMessage(HttpResponse response) throws IOException {
                // Runs on the client's thread; an IOException from here comes back through
                // sendFailureMessage.
                Throwable result = super.sendResponseMessage(response);
                if (result == null) {
                    done.countDown();
                }
                return result;
            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                super.sendFailureMessage(statusCode, headers, responseBody, e);
                if (error[0] == null) {
                    error[0] = e;
                }
                done.countDown();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
            }
        });
        done.await();
        if (error[0] != null) {
            file.delete();
            throw new IOException("download failed: " + url, error[0]);
        }
    }

    /**
     * Lets the request's handler take the downloaded file; true when it did.
     */
    private static boolean offerFile(File file, ImageLoadCallback handler) throws ImageLoadException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return handler.interceptFileDescriptor(in.getFD());
        } catch (IOException e) {
            throw new ImageLoadException(ImageException.NetworkError, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Decodes at the smallest power-of-two reduction that still covers width x height; a size of
     * 0 decodes at full size.
     */
    private static Bitmap decode(File file, int width, int height) throws ImageLoadException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            if (width > 0 && height > 0) {
                options.inJustDecodeBounds = true;
                CacheKeyUtil.decodeFile(file, options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                    sample *= 2;
                }
                options.inSampleSize = sample;
                options.inJustDecodeBounds = false;
            }
            return CacheKeyUtil.decodeFile(file, options);
        } catch (IOException e) {
            throw new ImageLoadException(ImageException.DecodeError, e);
        }
    }
}
