/*
 * Relays page-load progress and JavaScript dialog callbacks from the WebView to the hosting
 * activity. Progress goes to the window's progress feature and, with the view's current URL, to a
 * ProgressBarController. Alert, confirm and prompt requests are handed to WebViewDialogs. Every
 * callback casts the view to SWebView, so this client works only with that view type.
 */
package com.evrovan.health.base.widget.webview;

import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.widget.SWebView;

public class BrowserChromeClient extends WebChromeClient {

    private BaseActivity activity;

    private ProgressBarController controller;

    public BrowserChromeClient(BaseActivity activity, ProgressBarController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Without a controller, progress is dropped entirely, including the window's own progress
        // feature.
        if (controller != null) {
            // The window progress feature runs 0..10000 while WebView reports 0..100, so 45
            // becomes 4500.
            activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
            controller.reportProgress(newProgress, ((SWebView)view).getUrl());
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The dialog helper's boolean is returned unchanged; true tells the WebView the dialog is
        // being handled and it must wait for the JsResult to be confirmed or cancelled.
        return WebViewDialogs.showAlert(activity, (SWebView) view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return WebViewDialogs.showConfirm(activity, (SWebView) view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return WebViewDialogs.showPrompt(activity, (SWebView) view, url, message, defaultValue, result);
    }
}
