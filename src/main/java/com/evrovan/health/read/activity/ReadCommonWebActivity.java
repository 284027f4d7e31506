/*
 * Shows one web page, taken from the URL in the launch intent, on a swipe-back screen with a title
 * bar and a drop-down menu for refresh and share. Every valid title the page reports is stored per
 * URL in mUrlTitleMap, so going back in history and sharing can reuse it. The web view client
 * blocks link navigation while offline and rewrites Tencent video links through VideoUrlUtils. The
 * chrome client drives the progress bar and the titles. onCreate must run initView before
 * initPopMenu, because the menu anchors to the title bar's right button.
 */
package com.evrovan.health.read.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import com.evrovan.health.R;
import com.evrovan.health.base.JSInvokerFactory;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.PopupMenuWindow;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.base.widget.webview.BrowserChromeClient;
import com.evrovan.health.base.widget.webview.CustomWebViewClient;
import com.evrovan.health.base.widget.webview.ErrorPageWebView;
import com.evrovan.health.base.widget.webview.ProgressBarController;
import com.evrovan.health.base.widget.webview.WebViewHitUtils;
import com.evrovan.health.read.VideoUrlUtils;
import com.evrovan.health.read.entity.CommonReadEntity;
import com.evrovan.health.share.DefaultSharePlatformActionListener;
import com.evrovan.health.share.ShareDialog;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.STextView;
import com.evrovan.widget.SWebView;
import com.web.chrome.WebChromeClientBinder;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class ReadCommonWebActivity extends SwipeBackActivity {

    public static final String INTENT_KEY_URL = "URL";
    /**
     * Title a blank page reports; titles equal to it, ignoring case, are neither shown nor stored.
     */
    private static final String INVALID_TITLE_TEXT = "about:blank";
    // UI
    private TitleBar<SImageButton, STextView, SImageButton> mTitleBar;
    private ErrorPageWebView mWebView;
    private PopupMenuWindow mPopMenuWindow;
    // data
    private Map<String, String> mUrlTitleMap;
    /**
     * Start URL from the intent; resolveUrl also uses it as the base when applying a video id to a
     * Tencent video link.
     */
    private String mUrl;

    /**
     * 跳转到该页面。
     */
    public static void gotoActivity(final Context context, final String url) {
        gotoActivity(context, url, false, 0);
    }

    public static void gotoActivity(final Context context, final String url,
                                    int backToActivityType) {
        gotoActivity(context, url, false, backToActivityType);
    }

    public static void gotoActivityWithNewTaskFlag(final Context context,
                                                   final String url, int backToActivityType) {
        gotoActivity(context, url, true, backToActivityType);
    }

    /**
     * Shared launcher for the public overloads: a null context is ignored silently, and
     * back_to_activity_type goes into the intent but is never read back in this class.
     */
    private static void gotoActivity(final Context context, final String url,
                                     boolean newTask, int backToActivityType) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ReadCommonWebActivity.class);
        intent.putExtra(INTENT_KEY_URL, url);
        intent.putExtra("back_to_activity_type", backToActivityType);
        // Android requires FLAG_ACTIVITY_NEW_TASK when the starting context is not an Activity,
        // for example a service or the application context.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_commonweb);

        mUrl = getIntent().getStringExtra(INTENT_KEY_URL);
        // Maps each loaded URL to the last valid title seen for it; both onPageFinished and
        // onReceivedTitle write to it, and back navigation and sharing read from it.
        mUrlTitleMap = new HashMap<String, String>();

        // finish() only schedules the close, so the views below are still built; initWebview
        // checks the URL again and then skips loading.
        if (TextUtils.isEmpty(mUrl)) {
            SogouLog.warn("url is empty");
            finish();
        }

        // Order matters: initPopMenu reads mTitleBar.getViewRight(), so initView must run before
        // it.
        initView();
        initPopMenu();
        initWebview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the web view's paused state in step with the activity's lifecycle.
        mWebView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.pause();
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before super.onDestroy, and the field is cleared so nothing
        // uses it afterwards.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    private void initView() {
        mTitleBar = (TitleBar<SImageButton, STextView, SImageButton>) findViewById(R.id.titlebar);
        new TitleBarBuilder(this, mTitleBar)
                .showBackButton()
                .setBackClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exit();
                            }
                        }).setRightImageButton(R.drawable.top_bar_more_ic_selector,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The vertical offset centres the menu under a bar shorter than
                                // the full title bar height: a 48 px bar and a 40 px button give
                                // (48 - 40) / 2 = 4 px. mPopMenuWindow is only assigned later, in
                                // initPopMenu, which works because it is read only when the button
                                // is clicked.
                                mPopMenuWindow
                                        .showAsDropDown(
                                                mTitleBar.getViewRight(),
                                                0,
                                                (getResources()
                                                        .getDimensionPixelSize(R.dimen.base_titlebar_height) - mTitleBar
                                                        .getViewRight().getHeight()) / 2);
                            }
                        }).setTitle("");// 设置初始title为并空
    }

    /**
     * Builds the drop-down with two entries, refresh and share, anchored to the title bar's right
     * button with its arrow on top.
     */
    private void initPopMenu() {
        PopupMenuWindow.PopMenuItem refreshItem = new PopupMenuWindow.PopMenuItem(
                this, R.drawable.pop_refresh_ic, R.string.refresh,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRefreshClick();
                    }
                });
        PopupMenuWindow.PopMenuItem shareItem = new PopupMenuWindow.PopMenuItem(
                this, R.drawable.pop_share_ic, R.string.share,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShareClick();
                    }
                });
        mPopMenuWindow = new PopupMenuWindow(this, mTitleBar.getViewRight(),
                PopupMenuWindow.ArrowPosition.TOP, refreshItem, shareItem);
    }

    private void initWebview() {
        // The web view shows this error view when a load fails; its refresh button takes the same
        // path as the menu's refresh entry.
        NetErrorView netErrorView = new NetErrorView(this);
        netErrorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
        ProgressBarController progressBarController = new ProgressBarController(this, findViewById(R.id.view_base_webview_progress), findViewById(R.id.progress_rl));

        mWebView = (ErrorPageWebView) findViewById(R.id.webview_read_detail);
        mWebView.initErrorPage(netErrorView);

        CustomWebViewClient webViewClient = new CustomWebViewClient() {
            @Override
            protected boolean shouldInterceptUrl(SWebView view, String url) {
                // Returning true blocks the navigation. Offline, every link is blocked and a toast
                // appears. Online, every link loads, and a real tap (a non-empty hit test) is only
                // logged.
                boolean shouldIntercept = false;
                if (!NetworkUtils.isNetworkAvailable(ReadCommonWebActivity.this)) {
                    Toast.makeText(ReadCommonWebActivity.this, getResources().getString(R.string.network_no_alert), Toast.LENGTH_SHORT).show();
                    shouldIntercept = true;
                } else if (!WebViewHitUtils.isEmptyHit(view)) {
                    SogouLog.info("点击了新的链接, url = " + url);
                }
                return shouldIntercept;
            }

            @Override
            protected String resolveUrl(SWebView view, String url) {
                // For Tencent video links, applyVideoId combines the start URL with the clicked
                // link; if it returns null, the clicked link is used unchanged.
                String newUrl = url;
                if (VideoUrlUtils.isTencentVideoUrl(url)) {
                    String replaceUrl = VideoUrlUtils.applyVideoId(mUrl, url);
                    newUrl = replaceUrl != null ? replaceUrl : url;
                }
                return newUrl;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The title is stored and shown only if it is non-empty and not about:blank; any
                // other title leaves the bar and the map as they were.
                String title = mWebView.getTitle();
                if (!TextUtils.isEmpty(title) && !title.equalsIgnoreCase(INVALID_TITLE_TEXT)) {
                    mUrlTitleMap.put(url, mWebView.getTitle());
                    ((STextView) mTitleBar.getViewMiddle()).setText(title);
                }
            }
        };
        mWebView.setCustomWebViewClient(webViewClient);

        new WebChromeClientBinder(this, mWebView, new BrowserChromeClient(this, progressBarController) {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // Same filter as onPageFinished, keyed by the web view's current URL, so either
                // callback can fill mUrlTitleMap.
                if (!TextUtils.isEmpty(title) && !title.equalsIgnoreCase(INVALID_TITLE_TEXT)) {
                    mUrlTitleMap.put(webView.getUrl(), title);
                    ((STextView) mTitleBar.getViewMiddle()).setText(title);
                }
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String s, String s2, String s3, String s4, long l) {

            }
        });

        // An empty URL means onCreate has already called finish(), so nothing is loaded.
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        } else {
            SogouLog.warn("url is empty");
        }

        // Page scripts can call the object from JSInvokerFactory under the name JSInvoker.
        mWebView.addJavascriptInterface(
                JSInvokerFactory.createInstance(this, mWebView),
                "JSInvoker");
    }


    @Override
    public void onBackPressed() {
        // tryGoBack returns true when the web view stepped back in its history. The title is then
        // restored from mUrlTitleMap, which gives null if that URL never reported a valid title.
        // If there is no history, the screen closes.
        if (mWebView.tryGoBack()) {//web 返回前一网页
            //标题 设置为返回页标题
            String mTitle = mUrlTitleMap.get(mWebView.getUrl());
            SogouLog.info("is title equal ？ " + TextUtils.equals(mTitle, mWebView.getTitle()));
            mTitleBar.getViewMiddle().setText(mTitle);
        } else {//没有上一网页，则关闭页面
            exit();
        }
    }

    private void exit() {
        finish();
    }

    // Menu按钮点击事件
    private void onRefreshClick() {
        // Shared by the menu and the error page: the popup is dismissed first, and a false result
        // from tryRefresh is shown as a no-network toast.
        mPopMenuWindow.dismiss();
        if (!mWebView.tryRefresh("")) {
            ToastUtils.showToast(this, R.string.network_no_alert);
        }
    }

    private void onShareClick() {
        mPopMenuWindow.dismiss();

        // Shares the URL now showing with its stored title, which is null if no valid title was
        // recorded for it.
        CommonReadEntity entity = new CommonReadEntity();
        entity.setUrl(mWebView.getUrl());
        entity.setTitle(mUrlTitleMap.get(mWebView.getUrl()));


        new ShareDialog
                .Builder<CommonReadEntity>(this, entity)
                .setOnBeforeCopyLinkClickListener(true, null)
                .setOnPlatformShareActionListener(new DefaultSharePlatformActionListener())
                .build()
                .show();
    }

}
