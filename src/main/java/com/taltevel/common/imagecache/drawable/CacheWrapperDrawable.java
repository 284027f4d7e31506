/*
 * A pure pass-through wrapper: it inherits all forwarding from ForwardingDrawable, so drawing,
 * bounds and state go to the wrapped drawable unchanged.
 */
package com.taltevel.common.imagecache.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.taltevel.common.imagecache.ImageSource;

/**
 * 缓存模式下给显示的图片套的一层，绘制原样转给被包装者
 */
public class CacheWrapperDrawable extends ForwardingDrawable {

    public CacheWrapperDrawable(@NonNull Drawable wrapped, Resources resources, ImageSource source) {
        super(wrapped);
    }
}
