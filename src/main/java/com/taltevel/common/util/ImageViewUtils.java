package com.taltevel.common.util;

import android.widget.ImageView;

public class ImageViewUtils {

    /**
     * 设置图片透明度，alpha 取 0 (全透明) 到 255 (不透明)
     */
    public static void setAlpha(ImageView imageView, int alpha) {
        imageView.setImageAlpha(alpha);
    }
}
