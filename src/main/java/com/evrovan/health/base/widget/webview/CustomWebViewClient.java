/*
 * Routes every link navigation through two overridable hooks before deciding who loads it. A
 * subclass can swallow a URL with shouldInterceptUrl or rewrite it with resolveUrl. On a Chromium
 * core the client always loads the resolved URL itself. Otherwise it does so only when the URL was
 * rewritten, and leaves unchanged URLs to the WebView. Load errors switch views that implement
 * ErrorPageWebView to their error page.
 */
package com.evrovan.health.base.widget.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.widget.SWebView;

/**
 * 定制化的WebViewClient，只能适用于{@link com.evrovan.health.base.widget.webview.CustomWebView}及其子类。
 */
public abstract class CustomWebViewClient extends WebViewClient {

    /**
     * Final, so subclasses customise navigation only through the two hooks below.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!(view instanceof CustomWebView)) {
            throw new RuntimeException("CustomWebViewClient只能用于CustomWebView及其子类");
        }

        String overrideUrl = url;
        // Returning true stops the WebView from loading an intercepted URL; nothing else happens
        // to it.
        if (shouldInterceptUrl((SWebView)view, url)) {
            return true;
        } else {
            overrideUrl = resolveUrl((SWebView)view, url);
            // On Chromium cores the engine's own navigation is always cancelled by returning true,
            // and the resolved URL is loaded by hand instead.
            if (CustomWebView.isChromiumCore()) {
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                // When the last hit test found no recognised target, the original URL (not the
                // rewritten one) is recorded in the view's mIgnoreUrls.
                if (hitTestResult != null && hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                    ((CustomWebView) view).mIgnoreUrls.add(url);
                }
                view.loadUrl(overrideUrl);
                return true;
            } else if (overrideUrl.equals(url)) {
                return false;
            } else {
                view.loadUrl(overrideUrl);
                return true;
            }
        }
    }

    /**
     * 是否拦截该链接，拦截后不再加载。
     * @return true表示已拦截。
     */
    protected boolean shouldInterceptUrl(SWebView view, String url) {
        // Default intercepts nothing.
        return false;
    }

    /**
     * 返回实际要加载的URL，默认原样返回。
     */
    protected String resolveUrl(SWebView view, String url) {
        return url;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Views that are not ErrorPageWebView ignore load errors.
        if (view instanceof ErrorPageWebView) {
            ((ErrorPageWebView)view).showErrorPage();
        }
    }

}
