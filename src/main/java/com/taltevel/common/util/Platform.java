package com.taltevel.common.util;

import android.os.Build;

public class Platform {

    /**
     * 3.0 (API 11) 起 Bitmap 像素在 Java 堆上，BitmapDrawable 可以直接使用，不需要兼容包装
     */
    public static boolean isModernSdk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
