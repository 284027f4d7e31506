/*
 * Drives the big-image activity under Robolectric with two URLs in its intent, starting on the
 * first. The test waits for the first page's bitmap and checks that it is the page's drawable. It
 * then checks that the disk cache file and the copy made by the save button both match bytes
 * fetched straight from the URL, and that the second page shows its retry view. Last, it checks
 * that a repeated gif start keeps the same play thread and that a standalone view applies a black
 * result background.
 */
package com.evrovan.health.read.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.evrovan.health.R;
import com.evrovan.health.testing.Waits;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.stub.StubServer;
import com.taltevel.common.imagecache.CacheKeyUtil;
import com.taltevel.common.util.HashUtils;
import com.taltevel.common.zoomimagegroup.SelfDownloadImageView;
import com.taltevel.common.zoomimagegroup.TouchImageView;
import com.taltevel.common.zoomimagegroup.ViewPagerEx2;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The big-image viewer, started with the intent its gotoActivity builds: each page's TouchImageView
 * loads its URL from the server stand-in through the image cache, the save button copies the
 * image's disk cache file, and a page whose URL fails shows its retry view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomImageViewerTest {

    /**
     * Runs once before any test in the class, so both the direct fetch and the activity can
     * request these URLs.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Runs once after all tests in the class.
     */
    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void pagesLoadThroughTheCacheAndSaveFromIt() throws Exception {
        // The URL expected to load; its bitmap must measure 200 by 120 and its cache file must
        // equal the fetched bytes.
        final String good = "http://img.example/news/5_1.png?w=200&h=120";
        // The URL expected to fail, so the page tagged 1 ends up showing its retry layout.
        String missing = "http://stats.example/gone.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailPreViewActivity.class);
        intent.putExtra(DetailPreViewActivity.PREVIEW_IMAGE_KEY, new ArrayList<String>(Arrays.asList(good, missing)));
        // Index 0 makes the good URL the current page, which getCurrentView and getCurrentBitmap
        // refer to below.
        intent.putExtra(DetailPreViewActivity.PHOTO_ITEM_CLICK_INDEX, 0);
        final DetailPreViewActivity activity = Robolectric.buildActivity(DetailPreViewActivity.class, intent)
                .setup().get();
        final ViewPagerEx2 pager = (ViewPagerEx2) activity.findViewById(R.id.vp_read_zoom_image_detail_viewpager);

        // The image loads asynchronously, so the test waits for a non-null current bitmap before
        // asserting on it.
        Waits.until("the first image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentBitmap() != null;
            }
        });
        TouchImageView page = (TouchImageView) pager.getCurrentView();
        assertEquals(good, page.getImageSrcUrl());
        Bitmap bitmap = pager.getCurrentBitmap();
        assertEquals(200, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
        // assertSame requires the pager's bitmap to be the very object the page draws, not an
        // equal copy.
        assertSame(bitmap, ((BitmapDrawable) page.getDrawable()).getBitmap());

        byte[] served = fetch(good);
        // The cache path is the image cache folder, the cache key of the URL and a ".0" suffix.
        File cacheFile = new File(FileUtils.getImageCacheDir() + CacheKeyUtil.getCacheKey(good) + ".0");
        assertArrayEquals(served, org.apache.commons.io.FileUtils.readFileToByteArray(cacheFile));

        // Saving copies the cache file into the image folder.
        activity.findViewById(R.id.tv_read_zoom_download).performClick();
        // Idling the main looper runs the work the click posted, before the saved file is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The saved name is the MD5 of the URL plus ".jpg"; the content must still match the
        // served bytes exactly.
        File saved = new File(FileUtils.getImageDir() + HashUtils.md5(good) + ".jpg");
        assertArrayEquals(served, org.apache.commons.io.FileUtils.readFileToByteArray(saved));

        // The second page (already built by the pager) failed and offers a retry.
        Waits.until("the retry view of the failed page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Pager items are found by position tag, 1 being the missing URL; the item can be
                // null until the pager builds it, hence the check.
                View item = pager.findViewWithTag(1);
                return item != null
                        && item.findViewById(R.id.zoom_img_retry_layout).getVisibility() == View.VISIBLE;
            }
        });
        View failed = pager.findViewWithTag(1);
        assertTrue(((TouchImageView) failed.findViewById(R.id.gallerySubImage)).getImageSrcUrl().equals(missing));
        // The failed page keeps its URL but holds no bitmap.
        assertTrue(!((TouchImageView) failed.findViewById(R.id.gallerySubImage)).hasBitmap());

        // A gif page that is selected again keeps playing: the pager's next start is no restart.
        org.apache.commons.io.FileUtils.writeByteArrayToFile(cacheFile, TWO_FRAME_GIF);
        // The gif bytes were just written over this URL's cache file before the first start.
        page.onStartGif();
        shadowOf(Looper.getMainLooper()).idle();
        // mGifPlayer and its playThread are private, so they are read by reflection; a non-null
        // thread means playback began.
        Object player = ReflectionHelpers.getField(page, "mGifPlayer");
        Thread playing = ReflectionHelpers.getField(player, "playThread");
        assertNotNull(playing);
        page.onStartGif();
        shadowOf(Looper.getMainLooper()).idle();
        // The same thread object after the second start shows that the second start did not
        // replace it.
        assertSame(playing, ReflectionHelpers.getField(player, "playThread"));
        // Stops playback before the background check.
        page.onStopGif();

        // A background color set for the result is applied, opaque ones too.
        final SelfDownloadImageView view = new SelfDownloadImageView(activity);
        // Color.BLACK is fully opaque, the case the comment above names.
        view.setResultBgColor(Color.BLACK);
        view.setImageSrcUrl(good);
        Waits.until("the image with its background", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.hasBitmap();
            }
        });
        // The cast requires the background to be a ColorDrawable, and its color must be exactly
        // the one set.
        assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());
    }

    /** Two frames of one pixel each (LZW code size 2, the pixel's color index 0). */
    private static final byte[] TWO_FRAME_GIF = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0,
            0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
            0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
            0x3b};

    /**
     * Reads the URL directly, outside the image cache; the finally block closes the stream even
     * when the read throws.
     */
    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
