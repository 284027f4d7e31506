/*
 * Converts bitmaps to PNG or JPEG bytes and Base64 text, and crops them to a centred square that
 * is either scaled to a given size or masked to a circle. Both crop methods take their source
 * rectangle from centerSquare and draw into a newly created ARGB_8888 bitmap through a Canvas.
 */
package com.taltevel.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片的裁剪、压缩和编码。裁剪总是画到新的 Bitmap 上，调用方可以放心回收原图。
 */
public class BitmapCropUtil {

    /**
     * PNG 编码后的 Base64 文本（与 Base64.DEFAULT 一样按行折断）
     */
    public static String encodeBitmap(Bitmap bitmap) {
        return Base64.encodeToString(bitmapToBytes(bitmap, false), Base64.DEFAULT);
    }

    /**
     * JPEG 质量从 100 起每次降 10，直到不超过 maxKb 千字节（最低到 10），返回按这个质量解码回来的图
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Example: maxKb 50 allows 51200 bytes, so a 120000-byte result at quality 100 is
        // re-encoded at 90, 80 and so on until it fits or quality reaches 10, and the last try may
        // still be over the limit.
        while (out.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            // The stream must be cleared before each retry, otherwise the new encoding is appended
            // to the old one and the size test can never pass.
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] data = out.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * PNG 编码；needRecycle 为 true 时编码后回收原图
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * 取中间最大的正方形，缩放成 size x size
     */
    public static Bitmap crop(Bitmap bitmap, int size) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, centerSquare(bitmap), new Rect(0, 0, size, size),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * 取中间最大的正方形，圆外透明
     */
    public static Bitmap cropCircle(Bitmap bitmap) {
        Rect src = centerSquare(bitmap);
        int size = src.width();
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        // SRC_IN keeps the bitmap's pixels only where the oval was already drawn, so the corners
        // outside the circle stay transparent; the oval must be drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, new Rect(0, 0, size, size), paint);
        return result;
    }

    private static Rect centerSquare(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int side = Math.min(w, h);
        // Example: a 300x200 bitmap gives side 200, left 50 and top 0, which is the rectangle from
        // (50,0) to (250,200).
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
