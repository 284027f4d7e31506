/*
 * Reports whether a WebView's latest hit test found nothing: a null result or UNKNOWN_TYPE both
 * count as empty.
 */
package com.evrovan.health.base.widget.webview;

import android.webkit.WebView;

public class WebViewHitUtils {

    /**
     * 当前HitTestResult是否为空（无效）。
     */
    public static boolean isEmptyHit(WebView view) {
        final WebView.HitTestResult result = view.getHitTestResult();
        return result == null || result.getType() == WebView.HitTestResult.UNKNOWN_TYPE;
    }

}
