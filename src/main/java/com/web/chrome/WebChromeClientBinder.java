package com.web.chrome;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 把页面的 WebChromeClient (进度条、JS 对话框) 装到 WebView 上；创建即生效。
 */
public class WebChromeClientBinder {

    public WebChromeClientBinder(Activity activity, WebView webView, WebChromeClient chromeClient) {
        webView.setWebChromeClient(chromeClient);
    }
}
