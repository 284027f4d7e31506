/*
 * A BitmapDrawable subclass with no behavior of its own beyond the superclass constructor.
 */
package com.taltevel.common.imagecache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 旧系统上装载解码结果的 BitmapDrawable
 */
public class CompatBitmapDrawable extends BitmapDrawable {

    public CompatBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
