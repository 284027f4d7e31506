/*
 * Wraps a drawable so that drawing passes straight through, and offers a helper that recovers the
 * bitmap under any stack of forwarding wrappers.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taltevel.common.imagecache.drawable.ForwardingDrawable;

/**
 * 旧系统上显示用的外层包装，绘制原样转给被包装者
 */
public class CompatDrawable extends ForwardingDrawable {

    public CompatDrawable(@NonNull Drawable drawable) {
        super(drawable);
    }

    /**
     * 一层层拆开包装，找出底下的 Bitmap；没有就返回 null
     */
    @Nullable
    public static Bitmap bitmapOf(Drawable drawable) {
        // Peels each ForwardingDrawable layer in turn, this class included; a null drawable fails
        // both instanceof checks and yields null.
        while (drawable instanceof ForwardingDrawable) {
            drawable = ((ForwardingDrawable) drawable).getWrappedDrawable();
        }
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
