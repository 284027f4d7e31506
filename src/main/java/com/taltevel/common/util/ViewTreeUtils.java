/*
 * Wraps ViewTreeObserver.removeOnGlobalLayoutListener, which exists from API 16, in a static
 * helper.
 */
package com.taltevel.common.util;

import android.view.ViewTreeObserver;

public class ViewTreeUtils {

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }
}
