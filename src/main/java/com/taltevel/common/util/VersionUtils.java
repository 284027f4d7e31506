/*
 * Boolean checks of the running platform's API level, so callers can guard calls to methods that
 * older versions lack.
 */
package com.taltevel.common.util;

import android.os.Build;

public class VersionUtils {

    /**
     * View.setOverScrollMode 从 2.3 (API 9) 开始提供
     */
    public static boolean supportsOverScroll() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * 4.0 (API 14) 及以上，例如 WebSettings.setTextZoom
     */
    public static boolean isIcsOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
