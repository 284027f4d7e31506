/*
 * Downloads an image URL in the background and returns bytes for a WeChat thumbnail. A non-default
 * image is scaled to 70x70 and compressed toward 30 KB. The default image is encoded at its
 * decoded size. The result is null when the URL is malformed, the download fails or the stream
 * cannot be decoded. Subclasses handle the result.
 */
package com.evrovan.health.share.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.BitmapCropUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class CompressWeixinBitmapTask extends LocalAsync.ResultTask<byte[]> {

    private static final int THUMB_SIZE = 70;
    private static final int MAX_SIZE_IN_KB = 30;

    private String mUrl;

    public CompressWeixinBitmapTask(String url) {
        mUrl = url;
    }

    @Override
    public byte[] doInBackground() {
        // Weixin share tmp bitmap
        try {
            InputStream in = new URL(mUrl).openStream();
            Bitmap bmp;
            try {
                bmp = BitmapFactory.decodeStream(in);
            } finally {
                // Closing the stream in finally releases it even when decoding throws.
                in.close();
            }
            if (bmp == null) {
                return null;
            }
            // Unlike AbsWeixinPlatform, this class also fetches the default image over the
            // network; it only skips the resize.
            if (!ShareParams.checkIsDefaultImageUrl(mUrl)) {
                Bitmap resizeBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                resizeBmp = BitmapCropUtil.compressBitmap(resizeBmp, MAX_SIZE_IN_KB);
                bmp.recycle();
                return BitmapCropUtil.bitmapToBytes(resizeBmp, true);
            } else {
                return BitmapCropUtil.bitmapToBytes(bmp, true);
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
