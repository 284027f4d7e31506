/*
 * Full-screen in-app browser. Callers start it through the static gotoActivity overloads, which
 * put the URL, an optional title, a back type and an animation flag into the intent. onCreate
 * builds the title bar, error page, progress bar, page and chrome clients and a JavaScript bridge,
 * then loads the URL. With no title given, the bar follows the page's own title. With
 * useDefaultAnim false, the screen slides in from the bottom on launch and out to the bottom on
 * exit; the web view is resumed, paused and destroyed along with the activity.
 */
package com.evrovan.health.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.evrovan.health.R;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.base.widget.webview.BrowserChromeClient;
import com.evrovan.health.base.widget.webview.CustomWebViewClient;
import com.evrovan.health.base.widget.webview.ErrorPageWebView;
import com.evrovan.health.base.widget.webview.ProgressBarController;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.ToastUtils;

public class WebActivity extends SwipeBackActivity {

    private static final String INTENT_KEY_URL = "url";
    private static final String INTENT_KEY_TITLE = "title";
    private static final String INTENT_KEY_NEED_DYNAMIC_GET_TITLE = "need_dynamic_get_title";
    private static final String INTENT_KEY_USE_DEFAULT_ANIM = "use_default_anim";
    private ErrorPageWebView mWebView;
    private STextView mTitleView = null;
    private boolean isNeedDynamicGetTitleFromWebPage = false;//title是否从网页获取
    /**
     * Set from the intent near the end of initView; exit reads it to choose the closing animation.
     */
    private boolean mUseDefaultAnim = false;

    public static void gotoActivity(Context context, String title, String url) {
        // Shortest overload: same task, back type 0, system animation.
        gotoActivity(context, title, url, false, 0, true);
    }

    public static void gotoActivity(Context context, String title, String url, boolean useDefaultAnim) {
        gotoActivity(context, title, url, false, 0, useDefaultAnim);
    }

    public static void gotoActivityWithNewTaskFlag(Context context, String url, int backType) {
        // The empty title turns on page titles. The new-task flag lets callers that are not an
        // Activity, such as the application, start the screen, as Android requires.
        gotoActivity(context, "", url, true, backType, true);
    }

    public static void gotoActivity(Context context, String title, String url, int backType) {
        gotoActivity(context, title, url, false, backType, true);
    }

    private static void gotoActivity(Context context, String title, String url, boolean newTask,
            int backType, boolean useDefaultAnim) {
        if (context != null) {
            Intent intent = new Intent(context, WebActivity.class);
            // An empty or null title turns on page titles; a non-empty title stays fixed.
            if (TextUtils.isEmpty(title)) {
                intent.putExtra(INTENT_KEY_NEED_DYNAMIC_GET_TITLE, true);
            } else {
                intent.putExtra(INTENT_KEY_NEED_DYNAMIC_GET_TITLE, false);
                intent.putExtra(INTENT_KEY_TITLE, title);
            }
            intent.putExtra(INTENT_KEY_URL, url);
            // The back type is stored under a literal key that this class never reads back.
            intent.putExtra("back_to_activity_type", backType);
            intent.putExtra(INTENT_KEY_USE_DEFAULT_ANIM, useDefaultAnim);
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            // The slide-in runs only when the caller is an Activity; other contexts get the system
            // animation even with useDefaultAnim false.
            if (!useDefaultAnim && context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.activity_in_from_bottom,
                        R.anim.activity_no_move);
            }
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
        // The web view is destroyed before super.onDestroy, and the field is cleared to drop the
        // reference.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    private void initView() {
        TitleBarBuilder builder =
                new TitleBarBuilder(this, (TitleBar) findViewById(R.id.titlebar));
        builder.showBackButton().setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        }).setTitle("");
        // The title bar's middle view is used directly as the title label; its text is set next,
        // replacing the builder's empty title.
        mTitleView = (STextView) ((TitleBar) findViewById(R.id.titlebar)).getViewMiddle();

        setNeedDynamicGetTitleFromWebPage(getIntent().getBooleanExtra(
                INTENT_KEY_NEED_DYNAMIC_GET_TITLE, false));

        if (isNeedDynamicGetTitleFromWebPage()) {
            mTitleView.setText("");
        } else {
            mTitleView.setText(getIntent().getStringExtra(INTENT_KEY_TITLE));
        }
        mWebView = (ErrorPageWebView) findViewById(R.id.webview);
        NetErrorView netErrorView = new NetErrorView(this);
        // The error page's refresh button goes through onRefreshClick.
        netErrorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
        ProgressBarController progressController =
                new ProgressBarController(this, findViewById(R.id.view_base_webview_progress),
                        findViewById(R.id.progress_rl));
        mWebView.initErrorPage(netErrorView);
        mWebView.setCustomWebViewClient(new CustomWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The title is updated both here and when the chrome client reports one, whichever
                // comes first; updateTitle ignores both unless page titles are on.
                updateTitle(view.getTitle());
                super.onPageFinished(view, url);
            }
        });
        new com.web.chrome.WebChromeClientBinder(this, mWebView, new BrowserChromeClient(this, progressController) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                updateTitle(title);
                super.onReceivedTitle(view, title);
            }
        });
        // Exposes the factory's object to page JavaScript as JSInvoker; it is added before
        // loadUrl, so the first page already sees it.
        mWebView.addJavascriptInterface(JSInvokerFactory.createInstance(this, mWebView),
                "JSInvoker");
        mWebView.loadUrl(getIntent().getStringExtra(INTENT_KEY_URL));
        // Read after loading starts; a missing extra counts as true, which means no custom exit
        // animation.
        mUseDefaultAnim = getIntent().getBooleanExtra(INTENT_KEY_USE_DEFAULT_ANIM, true);
    }

    private void updateTitle(String title) {
        // Empty titles and "about:blank" are skipped, so the bar keeps its previous text while
        // pages load.
        if (isNeedDynamicGetTitleFromWebPage() && mTitleView != null && !TextUtils.isEmpty(title)
                && !title.equals("about:blank")) {
            mTitleView.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        finish();
        // Pairs the slide-down close with the slide-up used at launch; it is skipped when the
        // launch used the system animation.
        if (!mUseDefaultAnim) {
            overridePendingTransition(R.anim.activity_no_move, R.anim.activity_out_to_bottom);
        }
    }

    private void onRefreshClick() {
        // When tryRefresh returns false, the no-network toast is shown; the empty string is passed
        // as it is.
        if (!mWebView.tryRefresh("")) {
            ToastUtils.show(this, R.string.network_no_alert);
        }
    }


    public boolean isNeedDynamicGetTitleFromWebPage() {
        return isNeedDynamicGetTitleFromWebPage;
    }

    public void setNeedDynamicGetTitleFromWebPage(boolean isNeedDynamicGetTitleFromWebPage) {
        this.isNeedDynamicGetTitleFromWebPage = isNeedDynamicGetTitleFromWebPage;
    }

}
