/*
 * Drives the image loader against the stub server through the same entry points the app uses, then
 * checks the visible result, the disk cache file and the memory cache. Each test gets an empty
 * cache directory from initCache, so a file found there can only come from that test. Loads finish
 * on the loader's threads and report back through the main looper, so waitFor keeps idling that
 * looper until the expected state appears. fetch downloads a URL a second time so the bytes can be
 * compared with what the loader stored or handed over.
 */
package com.taltevel.common.imagecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.evrovan.stub.StubServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The image loader the way the app calls it, against the server stand-in: ImageCacheManager.init as
 * HealthApplication does, getInstance().load(url, view) as the list adapters do, the builder chains
 * of SelfDownloadImageView / JSInvokerImpl (errorHandler + into(ImageErrorCallback)) and of
 * ReadHttpService (cache(false), loaded on the calling thread).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    /**
     * Ends with a file separator, because cache file paths are built by appending the cache key to
     * it.
     */
    private String cacheDir;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void initCache() throws IOException {
        // A new temporary directory per test keeps files from earlier tests from satisfying the
        // existence checks.
        cacheDir = Files.createTempDirectory("image-cache").toFile().getPath() + File.separator;
        ImageCacheManager.init(RuntimeEnvironment.getApplication(), cacheDir);
    }

    @Test
    public void urlLandsInImageViewAndDiskCacheFile() throws Exception {
        String url = "http://img.example/news/7_0.png?w=240&h=160";
        ImageView view = sizedView();

        // load returns before the image arrives; the view only changes once the result is posted
        // to the main thread.
        ImageCacheManager.getInstance().load(url, view);
        final ImageView v = view;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A TransitionDrawable means the image has been set, with layer 1 holding the
                // loaded picture.
                return v.getDrawable() instanceof TransitionDrawable;
            }
        });
        Drawable shown = ((TransitionDrawable) view.getDrawable()).getDrawable(1);
        assertTrue(shown instanceof BitmapDrawable);
        // Decoded at half size for the 120x80 view.
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        // 120 by 80 matches the bounds that sizedView gives the view.
        assertEquals(120, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());

        // The bytes the server sent, in the file the other readers open.
        File file = new File(cacheDir + CacheKeyUtil.getCacheKey(url) + ".0");
        assertTrue(file.exists());
        // The cached file must hold exactly the bytes a direct download of the same URL returns.
        assertArrayEquals(fetch(url), FileUtils.readFileToByteArray(file));

        // A second view of the same size is served from memory at once.
        ImageView second = sizedView();
        ImageCacheManager.getInstance().load(url, second);
        // assertSame shows the second view got the very same Drawable object, with no wait in
        // between.
        assertSame(shown, second.getDrawable());
    }

    @Test
    public void failingUrlReachesErrorCallback() throws Exception {
        // One-element arrays let the anonymous callbacks hand their values back to the test
        // method.
        final ImageException[] error = new ImageException[1];
        final String[] failedUrl = new String[1];
        String missing = "http://stats.example/none.png";
        ImageLoader.load(missing).errorHandler(new ImageLoadCallback() {
            @Override
            public boolean interceptBitmap(Bitmap bitmap, ImageSource source) {
                // Neither interceptor may be reached, because a failed load must go straight to
                // the error callback.
                fail("no bitmap expected");
                return true;
            }

            @Override
            public boolean interceptFileDescriptor(FileDescriptor fd) {
                fail("no file expected");
                return true;
            }
        }).into(new ImageErrorCallback() {
            @Override
            public void onError(String url, ImageException e) {
                failedUrl[0] = url;
                error[0] = e;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error[0] != null;
            }
        });
        assertEquals(ImageException.NetworkError, error[0]);
        assertEquals(missing, failedUrl[0]);
        // A failed fetch must leave no file behind in the disk cache.
        assertFalse(new File(cacheDir + CacheKeyUtil.getCacheKey(missing) + ".0").exists());

        // A page that is not an image fails to decode.
        error[0] = null;
        ImageLoader.load("http://v.example/play?vid=3").into(new ImageErrorCallback() {
            @Override
            public void onError(String url, ImageException e) {
                error[0] = e;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error[0] != null;
            }
        });
        assertEquals(ImageException.DecodeError, error[0]);
    }

    @Test
    public void uncachedLoadOnCallingThreadHandsOverTheFile() throws Exception {
        final String url = "http://cdn.example/a/b.png?w=30&h=20";
        // Filled by the interceptor on the worker thread; it stays null if the load never hands
        // over a file.
        final byte[][] got = new byte[1][];
        Thread server = new Thread() {
            @Override
            public void run() {
                // With loadAsync(false) the load runs on this thread, so when run returns the load
                // has finished.
                ImageLoader.load(url).cache(false).errorHandler(new ImageLoadCallback() {
                    @Override
                    public boolean interceptFileDescriptor(FileDescriptor fd) {
                        try {
                            // The file comes as a descriptor, so its bytes are read through a
                            // stream on that descriptor.
                            got[0] = IOUtils.toByteArray(new FileInputStream(fd));
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        return true;
                    }

                    @Override
                    public boolean interceptBitmap(Bitmap bitmap, ImageSource source) {
                        return true;
                    }
                }).loadAsync(false).loadIntoNull();
            }
        };
        server.start();
        // Waits at most 10 s; if the thread is still running, got[0] may still be null and the
        // compare below fails.
        server.join(10000);
        assertArrayEquals(fetch(url), got[0]);
        // cache(false) must leave no cache file behind even though the file was handed over.
        assertFalse(new File(cacheDir + CacheKeyUtil.getCacheKey(url) + ".0").exists());
    }

    private static ImageView sizedView() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // layout gives the view its 120 by 80 size without a parent, so the loader has dimensions
        // to decode for.
        view.layout(0, 0, 120, 80);
        return view;
    }

    private static byte[] fetch(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each call gives its condition 10 s before failing the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling the main looper each round runs the callbacks the loader posted; the short
            // sleep leaves its threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
