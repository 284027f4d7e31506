package com.taltevel.common.zoomimagegroup.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.evrovan.health.testing.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A two-frame GIF (2x1: red, then blue) played once: both frames reach the listener in order on
 * the main thread, then the end; a file that is not a GIF does not play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifPlayerTest {

    private static final int[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, 0x80, 0, 0,
            0xff, 0, 0, 0, 0, 0xff,
            0x21, 0xf9, 4, 0, 10, 0, 0, 0,
            0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x04, 0x0a, 0,
            0x21, 0xf9, 4, 0, 10, 0, 0, 0,
            0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x4c, 0x0a, 0,
            0x3b};

    @Test
    public void framesOfTheFileReachTheListener() throws Exception {
        byte[] bytes = new byte[GIF.length];
        for (int i = 0; i < GIF.length; i++) {
            bytes[i] = (byte) GIF[i];
        }
        File file = File.createTempFile("anim", ".0");
        Files.write(file.toPath(), bytes);

        final List<Bitmap> frames = new ArrayList<Bitmap>();
        final List<String> events = new ArrayList<String>();
        GifPlayer player = new GifPlayer();
        player.setListener(new GifPlayer.GifFrameListener() {
            @Override
            public void onNextBitmapReady(Bitmap bitmap, int bitmapIndex, int count) {
                frames.add(bitmap);
                events.add(bitmapIndex + "/" + count);
            }

            @Override
            public void onPlayFinish() {
                events.add("finish");
            }

            @Override
            public void onLoop(int count) {
                events.add("loop " + count);
            }
        });
        assertTrue(player.play(file.getPath(), false));
        Waits.until("the end of the animation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("finish");
            }
        });
        assertEquals("[0/2, 1/2, finish]", events.toString());
        assertEquals(Color.RED, frames.get(0).getPixel(0, 0));
        assertEquals(Color.RED, frames.get(0).getPixel(1, 0));
        assertEquals(Color.BLUE, frames.get(1).getPixel(0, 0));
        assertEquals(Color.BLUE, frames.get(1).getPixel(1, 0));

        File png = File.createTempFile("still", ".0");
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        assertFalse(player.play(png.getPath(), true));
    }
}
