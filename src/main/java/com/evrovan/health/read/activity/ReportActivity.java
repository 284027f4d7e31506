/*
 * Shows a report page in a web view that slides up from the bottom, under a title bar whose cancel
 * button closes it. The page never navigates itself: every link tap is intercepted. Online, the
 * screen closes and the link opens in WebActivity; offline, only a toast appears. Back and cancel
 * both close the screen with the matching slide-down animation.
 */
package com.evrovan.health.read.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evrovan.health.R;
import com.evrovan.health.base.JSInvokerFactory;
import com.evrovan.health.base.WebActivity;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.base.widget.webview.BrowserChromeClient;
import com.evrovan.health.base.widget.webview.CustomWebViewClient;
import com.evrovan.health.base.widget.webview.ErrorPageWebView;
import com.evrovan.health.base.widget.webview.ProgressBarController;
import com.evrovan.widget.SWebView;
import com.web.chrome.WebChromeClientBinder;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.ToastUtils;

public class ReportActivity extends SwipeBackActivity {

    private static final String INTENT_KEY_URL = "url";

    // UI
    private ErrorPageWebView mWebView;

    /**
     * 跳转到该页面。
     */
    public static void gotoActivity(final Context context, final String url) {
        gotoActivity(context, url, false);
    }

    private static void gotoActivity(final Context context,
                                     final String url, boolean newTask) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra(INTENT_KEY_URL, url);
        context.startActivity(intent);

		// overridePendingTransition belongs to Activity, so the slide-in applies only when the
		// launching context is an Activity.
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_no_move);
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.pause();
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy and cleared so it is not used afterwards.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    private void initView() {
		new TitleBarBuilder(this, (TitleBar) findViewById(R.id.titlebar))
				.setRightTextButton(getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exit();
					}
				})
				.setTitle(getString(R.string.read_detail_top_off));


        mWebView = (ErrorPageWebView) findViewById(R.id.webview);

        NetErrorView netErrorView = new NetErrorView(this);
        netErrorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
        ProgressBarController progressBarController = new ProgressBarController(
                this,
                findViewById(R.id.view_base_webview_progress),
                findViewById(R.id.progress_rl));

        mWebView.initErrorPage(netErrorView);
        mWebView.setCustomWebViewClient(new CustomWebViewClient() {

            @Override
            protected boolean shouldInterceptUrl(SWebView view, String url) {
                // Always returns true, so the web view never loads a link itself. Online, this
                // screen finishes and the link opens in WebActivity with null as the second
                // argument.
                if (!NetworkUtils.isNetworkAvailable(ReportActivity.this)) {
                    ToastUtils.showToast(ReportActivity.this, R.string.network_no_alert);
                } else {
                    finish();
                    WebActivity.gotoActivity(ReportActivity.this, null, url);
                }
                return true;
            }
        });

        new WebChromeClientBinder(this,
                mWebView,
                new BrowserChromeClient(this, progressBarController) {});

        // Loads the URL straight from the intent extra.
        mWebView.loadUrl(getIntent().getStringExtra(INTENT_KEY_URL));

        // Page scripts can call this object under the name JSInvoker.
        mWebView.addJavascriptInterface(
                JSInvokerFactory.createInstance(this, mWebView),
                "JSInvoker");
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        finish();
		// The exit animation mirrors the slide-in: the page slides out to the bottom.
		overridePendingTransition(R.anim.activity_no_move, R.anim.activity_out_to_bottom);
    }

    private void onRefreshClick() {
        // Called from the error page; a false result from tryRefresh means there is no network.
        if (!mWebView.tryRefresh("")) {
            ToastUtils.showToast(this, R.string.network_no_alert);
        }
    }
}
