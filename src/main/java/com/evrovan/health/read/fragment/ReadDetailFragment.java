/*
 * Shows one article inside ReadDetailActivity: a web view holds the article text and a bottom bar
 * offers writing comments, viewing all comments, collecting, sharing and a "more" menu.
 * onCreateView reads the article from the arguments and restores two loading flags. It builds the
 * views and records the read off the main thread, then asks the activity to bind a local HTTP
 * service. The web view loads nothing until the activity reports the bind result through
 * onBindServiceSuccess or onBindServiceFailed, which pick the URL through getValidLink.
 * Comment-count requests, the analytics flags and the font-size panel state are shared between
 * lifecycle callbacks and click handlers, so most methods read fields that others set.
 */
package com.evrovan.health.read.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.JSInvokerFactory;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.database.ArticleDao;
import com.evrovan.health.base.widget.LoadingDialog;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.PopupMenuWindow;
import com.evrovan.health.base.widget.webview.BrowserChromeClient;
import com.evrovan.health.base.widget.webview.CustomWebView;
import com.evrovan.health.base.widget.webview.CustomWebViewClient;
import com.evrovan.health.base.widget.webview.ErrorPageWebView;
import com.evrovan.health.base.widget.webview.ProgressBarController;
import com.evrovan.health.base.widget.webview.WebViewHitUtils;
import com.evrovan.health.collect.CollectDao;
import com.evrovan.health.collect.CollectEntity;
import com.evrovan.health.collect.CollectListActivity;
import com.evrovan.health.offline.HtmlResourceRewriter;
import com.evrovan.health.offline.ReadHttpService;
import com.evrovan.health.read.CommentManager;
import com.evrovan.health.read.IframeSrcResolver;
import com.evrovan.health.read.ReadRecordStore;
import com.evrovan.health.read.ReadShareListener;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.VideoUrlUtils;
import com.evrovan.health.read.WebViewStats;
import com.evrovan.health.read.activity.ReadCommonWebActivity;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.activity.ReportActivity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.readhistory.ReadHistoryDao;
import com.evrovan.health.setting.FontSizeSetView;
import com.evrovan.health.setting.WebTextSizer;
import com.evrovan.health.share.ShareDialog;
import com.evrovan.health.share.SharePlatformController;
import com.evrovan.health.share.core.Platform;
import com.evrovan.health.share.core.PlatformType;
import com.evrovan.health.share.core.ShareParams;
import com.evrovan.health.share.core.ShareSDK;
import com.evrovan.health.utils.SimpleAnimationListener;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.HealthPopupWindow;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.STextView;
import com.evrovan.widget.SWebView;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.TopicCountResp;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.DensityUtils;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Also serves as the Handler.Callback for the delayed dismissal of the collect-success popup, and
 * as the single click listener for the five bottom-bar views registered in initView.
 */
public class ReadDetailFragment extends ReadDetailActivity.AbsReadDetailFragment implements Handler.Callback, View.OnClickListener {

    private PopupMenuWindow mPopMenuWindow;


    private ErrorPageWebView mWebView;
    private View detailBottomContainer;
    private SImageButton mBtnAllComment;
    private SImageButton mBtnCollect;
    private SImageButton mBtnShare;
    private SImageButton mBtnMore;
    private SImageView mIvWeixinLogo;
    private View mLlWriteComment;
    private STextView mTvCommentCount;
    private View mLlFontSizeSetContainer;
    private FontSizeSetView mFontSizeSetView;

    private NewsEntity mNewsEntity;
    private View mLayoutView;
    /**
     * Comment topic id from the arguments; passed to the comment manager both for fetching the
     * count and for opening the comment input.
     */
    private String mSid;
    /**
     * Stays null until the activity reports a successful bind; while null, getValidLink returns
     * the open link without rewriting it.
     */
    private ReadHttpService.LocalUrlBinder mHttpServerBinder;
    /**
     * Built from the article in onCreateView; resolve() runs once during web view setup and again
     * on each refresh, and video taps are refused until hasSrc() is true.
     */
    private IframeSrcResolver mGetTencentVideoUrlTask;
    /**
     * True while the font-size panel is visible; back presses and web view touches close the panel
     * first instead of doing their normal action.
     */
    private boolean mShowFontSizeView = false;
    private WebViewStats mWebViewLoadStat = new WebViewStats();
    /**
     * Saved across recreation; once it turns false after the transcode-failure sentinel URL, every
     * later getValidLink call returns the article's plain link.
     */
    private boolean mIsTranscodeSuccessed = true;//转码成功
    /**
     * Saved across recreation; once set, onRefreshClick never again takes the error-page recovery
     * path and always reloads instead.
     */
    private boolean mHasForceRefresh = false;
    private PopupWindow collectSuccAlertPop;
    private View popwindowCollectSuccAlertView;
    /**
     * Bound to this fragment's handleMessage; used only to schedule the automatic dismissal of the
     * collect-success popup.
     */
    private Handler handler;
    private static final int MSG_DISSMISS_COLLECT_SUCC_ALERT = 1;

    /**
     * -1 means the count has not arrived yet; trackCommentPvIfNeeded reports nothing while it is
     * -1.
     */
    private long mCommentCount = -1;
    /**
     * Re-armed on every pause, so the comment statistic is reported at most once per visible
     * period of the fragment.
     */
    private boolean mNeedCommentPv = true;
    /**
     * True while a count request is outstanding; only a successful response clears it, so after a
     * failed request no comment statistic is reported.
     */
    private boolean mWaitingRefreshCommentPv = true;

    private static final String KEY_IS_TRANSCODE_SUCCESSED = "isTranscodeSuccessed";
    private static final String KEY_HAS_FORCE_REFRESH = "hasForceRefresh";

    private ReadSource mFrom;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent; every later findViewById in this class searches
        // this view.
        mLayoutView = inflater.inflate(R.layout.fragment_read_detail, null, false);
        // Must run first, because every init method below reads mNewsEntity.
        parseArguments(getArguments());
        // Restores the loading flags so a recreated fragment keeps using the plain link after a
        // transcode failure and keeps skipping the recovery path.
        if (savedInstanceState != null) {
            mIsTranscodeSuccessed = savedInstanceState.getBoolean(KEY_IS_TRANSCODE_SUCCESSED);
            mHasForceRefresh = savedInstanceState.getBoolean(KEY_HAS_FORCE_REFRESH);
        }
        // Created before initView so the collect popup's delayed dismissal has a handler by the
        // time a click can arrive.
        handler = new Handler(this);
        // The resolver must exist before initWebview, which calls resolve() on it; initView must
        // also precede initPopMenu (the menu anchors to mBtnMore) and initWebview (its callbacks
        // use the logo view).
        initGetTencentVideoUrlTask();
        initView();
        initPopMenu();
        initWebview();
        // History and read-state writes go to the database off the main thread; both use the
        // article parsed above.
        LocalAsync.execute(new Runnable() {
            @Override
            public void run() {
                ReadHistoryDao.addRecord(mNewsEntity);
                ArticleDao.setReadState(mNewsEntity.getLink(), true);
            }
        });
        // Starts the first count request; its result later drives both the badge and the comment
        // statistic.
        refreshCommentCount();
        ((ReadDetailActivity) getActivity()).bindLocalHttpService();
        // Loading does not start here; it waits for the activity's bind callback.
        return mLayoutView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only between onStart and onStop means FontSizeChangedEvent reaches onEvent
        // only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the web view that onPause paused.
        mWebView.resume();
        // Reports the comment statistic now if the count is already cached and a pause re-armed
        // the flag.
        trackCommentPvIfNeeded();
    }

    /**
     * Returns the article's first image URL, or an empty string when there is no article or its
     * image list is null or empty.
     */
    public String getDetailImageUrl() {
        if (mNewsEntity != null && mNewsEntity.getImageList() != null && mNewsEntity.getImageList().size() > 0) {
            return mNewsEntity.getImageList().get(0);
        }
        return "";
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.pause();
        // Re-arms the comment statistic so the next onResume can report it again.
        mNeedCommentPv = true;
    }

    @Override
    public void onDestroy() {
        SogouLog.info("onDestroy");
        // Destroys and clears the web view; callbacks check for null afterward, so
        // shouldInterceptUrl swallows late navigations and hideLogoAndShowContent skips the view.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_TRANSCODE_SUCCESSED, mIsTranscodeSuccessed);
        outState.putBoolean(KEY_HAS_FORCE_REFRESH, mHasForceRefresh);
    }

    private void parseArguments(Bundle arguments) {
        // Expects non-null arguments; "from" is an ordinal into ReadSource that defaults to 0, the
        // first constant, and an ordinal outside the enum's range throws.
        mNewsEntity = (NewsEntity) arguments.getSerializable("NewsEntity");
        mFrom = ReadSource.values()[arguments.getInt("from", 0)];
        // Reads the same bundle again through getArguments(), so onCreateView and this call see
        // the same sid.
        mSid = getArguments().getString("sid");
    }

    /**
     * Stores the binder before loading so getValidLink(true) can rewrite the open link through the
     * local server.
     */
    public void onBindServiceSuccess(ReadHttpService.LocalUrlBinder binder) {
        mHttpServerBinder = binder;
        mWebView.loadUrl(getValidLink(true));
        SogouLog.errorNoTag("init service");
    }

    public void onBindServiceFailed() {
        // The binder is still null here, so getValidLink returns the open link unchanged, or the
        // plain link if there is no open link or transcoding has failed.
        mWebView.loadUrl(getValidLink(true));
    }

    @Override
    public String getTitle() {
        return mNewsEntity.getTitle();
    }

    @Override
    public void onRefreshClickInTitleBar() {
        AnalyticsHelper.onEvent("reading_page_top_refresh");
        onRefreshClick();
    }

    @Override
    public void onBackPressed() {
        // The event is logged even when the press only closes the font panel.
        AnalyticsHelper.onEvent("reading_page_top_back");
        // The first back press closes an open font panel; only a press with the panel hidden exits
        // the activity.
        if (mShowFontSizeView) {
            dismissFontSizeView();
        } else {
            ((ReadDetailActivity) getActivity()).exitActivity();
        }
    }

    @Override
    protected void doTrackPv() {
        AnalyticsHelper.onEvent("reading_page");
    }

    private void initGetTencentVideoUrlTask() {
        mGetTencentVideoUrlTask = new IframeSrcResolver(mNewsEntity);
    }

    private void initView() {
        mLlWriteComment = mLayoutView.findViewById(R.id.ll_read_detail_write_comment);
        detailBottomContainer = mLayoutView.findViewById(R.id.ll_read_detail_bottom_container);
        mTvCommentCount = (STextView) mLayoutView.findViewById(R.id.tv_read_detail_comment_count);
        mBtnAllComment = (SImageButton) mLayoutView.findViewById(R.id.btn_read_detail_comment);
        mBtnCollect = (SImageButton) mLayoutView.findViewById(R.id.btn_read_detail_collect);
        mBtnShare = (SImageButton) mLayoutView.findViewById(R.id.btn_read_detail_share);
        mBtnMore = (SImageButton) mLayoutView.findViewById(R.id.btn_read_detail_more);
        mIvWeixinLogo = (SImageView) mLayoutView.findViewById(R.id.iv_read_detail_weixin_logo);

        mLlWriteComment.setOnClickListener(this);
        mBtnAllComment.setOnClickListener(this);
        mBtnCollect.setOnClickListener(this);
        mBtnShare.setOnClickListener(this);
        mBtnMore.setOnClickListener(this);

        // With no connection the logo is hidden at once; otherwise it stays visible until content
        // is shown or an error page appears.
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            mIvWeixinLogo.setVisibility(View.GONE);
        }
        // Runs asynchronously, so the collect button may show its unselected state briefly.
        refreshCollectBtnState();
        initCollectSuccAlertPop();
    }

    private void initPopMenu() {
        PopupMenuWindow.PopMenuItem fontResizeItem = new PopupMenuWindow.PopMenuItem(getActivity(), R.drawable.read_pop_font_ic, R.string.read_detail_font_resize, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFontResizeClick();
            }
        });

        PopupMenuWindow.PopMenuItem unlikeItem = new PopupMenuWindow.PopMenuItem(getActivity(), R.drawable.read_pop_stop_ic, R.string.read_detail_no_like, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnlikeClick();
            }
        });

        PopupMenuWindow.PopMenuItem reportItem = new PopupMenuWindow.PopMenuItem(getActivity(), R.drawable.read_pop_warning_ic, R.string.read_detail_top_off, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTipOffClick();
            }
        });

        // The font item is added only when text zoom is supported; otherwise the menu has the two
        // remaining items.
        if (WebTextSizer.isTextZoomSupported()) {
            mPopMenuWindow = new PopupMenuWindow(getActivity(), mBtnMore, PopupMenuWindow.ArrowPosition.DOWN, fontResizeItem, unlikeItem, reportItem);
        } else {
            mPopMenuWindow = new PopupMenuWindow(getActivity(), mBtnMore, PopupMenuWindow.ArrowPosition.DOWN, unlikeItem, reportItem);
        }

    }

    @SuppressLint("NewApi")
    private void initWebview() {

        // The error page's refresh button goes through the same onRefreshClick path as the
        // title-bar refresh.
        final NetErrorView netErrorView = new NetErrorView(getActivity());
        netErrorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
        mWebView = (ErrorPageWebView) mLayoutView.findViewById(R.id.webview_read_detail);
        // Applies the saved font level before any content loads, so the first render already uses
        // it.
        WebTextSizer.setTextSizeLevel(mWebView, AppPrefs.getInstance().getArticleContentFontSize());
        mWebView.initErrorPage(netErrorView);
        final ProgressBarController progressController = new ProgressBarController(getActivity(), mLayoutView.findViewById(R.id.view_base_webview_progress),
                mLayoutView.findViewById(R.id.progress_rl));
        progressController.setDuration(10000);
        progressController.setListener(new ProgressBarController.ProgressListener() {
            @Override
            public void onUrlLoad(String url) {
                // about:blank loads do not reveal the web view, so the logo stays up until real
                // content arrives.
                if (!CustomWebView.isAboutBlank(url)) {
                    hideLogoAndShowContent();
                }
            }
        });
        // The binder is constructed only for its effect of attaching the chrome client; no
        // reference to it is kept.
        new com.web.chrome.WebChromeClientBinder(getActivity(), mWebView, new BrowserChromeClient((BaseActivity) getActivity(), progressController));

        mWebView.setCustomWebViewClient(new CustomWebViewClient() {
            @Override
            protected boolean shouldInterceptUrl(SWebView view, String url) {
                SogouLog.debug("webview -> interruptShouldOverrideUrlLoading url = " + url);
                // Navigations that arrive after onDestroy are swallowed.
                if (mWebView == null) {
                    return true;
                }

                // for error pages
                if (url.equals("http://locahost/404")) {
                    mWebView.stopLoading();
                    mWebView.showErrorPage();
                    progressController.reset();
                    netErrorView.setNetErrorStyle();
                    return true;
                }

                // for transcode server failed
                if (url.equals("http://locahost/transcode-server-failed")) {
                    // Clearing this flag makes every later getValidLink call fall back to the
                    // plain link, so a refresh after this page stops using the transcoded version.
                    mIsTranscodeSuccessed = false;
                    mWebView.stopLoading();
                    mWebView.showErrorPage();
                    progressController.reset();
                    netErrorView.setTranscodeErrorStyle();
                    return true;
                }

                // When the hit test finds no tapped element, the navigation did not come from a
                // tap (for example a redirect), so the web view follows it in place.
                if (WebViewHitUtils.isEmptyHit(view)) {
                    return false;
                }

                // If the fragment is detached, nothing opens but the URL is still consumed.
                if (getActivity() != null) {
                    if (!NetworkUtils.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.network_no_alert), Toast.LENGTH_SHORT).show();
                    } else {
                        if (VideoUrlUtils.isTencentVideoUrl(url)) {
                            openQQLiveVideo(url);
                        } else {
                            ReadCommonWebActivity.gotoActivity(getActivity(), url);
                        }

                    }
                }

                return true;
            }

            // Needs the resolved iframe source; if the video app is missing, a web page is opened,
            // otherwise an ACTION_VIEW intent is tried and an ActivityNotFoundException also falls
            // back to the web page.
            private void openQQLiveVideo(String url) {
                if (mGetTencentVideoUrlTask.hasSrc()) {
                    boolean isInstallQQLive = VideoUrlUtils.isTencentVideoInstalled(getActivity());
                    SogouLog.debug("isInstallQQLive = " + isInstallQQLive);
                    if (!isInstallQQLive) {
                        openTencentVideoPage(url);
                    } else {
                        try {
                            Uri uri = Uri.parse(url);
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            it.setData(uri);

                            startActivity(it);
                        } catch (ActivityNotFoundException anfe) {
                            openTencentVideoPage(url);
                        } catch (Exception e) {
                            SogouLog.warn("HealthReadWebViewClient -> shouldOverrideUrlLoading 打开程序失败, " + e.toString());
                            // Any other failure to start the app shows a toast and opens nothing.
                            ToastUtils.showToast(ReadDetailFragment.this, R.string.read_detail_qqlive_failed_open_qqlive);
                        }
                    }
                } else {
                    ToastUtils.showToast(ReadDetailFragment.this, R.string.read_detail_qqlive_parse_not_complete_yet);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Records the error for load statistics and shows the logo; the error-page
                // listener below hides the logo again once the error page is shown.
                mWebViewLoadStat.onPageError(failingUrl, errorCode, description);
                mIvWeixinLogo.setVisibility(View.VISIBLE);
                netErrorView.setNetErrorStyle();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            private void openTencentVideoPage(String url) {
                // Combines the resolved source, the tapped URL and the web view's size in dp; a
                // null result means the video id could not be parsed, so only a toast appears.
                String newUrl = VideoUrlUtils.buildVideoUrl(mGetTencentVideoUrlTask.getSrc(), url, DensityUtils.pxToDp(mWebView.getWidth()), DensityUtils.pxToDp(mWebView.getHeight()));
                if (newUrl != null) {
                    ReadCommonWebActivity.gotoActivity(getActivity(), newUrl);
                } else {
                    ToastUtils.showToast(ReadDetailFragment.this, R.string.read_detail_qqlive_parse_vid_failed);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Start and finish times go to mWebViewLoadStat for load statistics.
                mWebViewLoadStat.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mWebViewLoadStat.onPageFinished(url);
                // A finished non-blank page reveals the content, which covers loads whose progress
                // callback did not fire.
                if (!CustomWebView.isAboutBlank(url)) {
                    hideLogoAndShowContent();
                }
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Download requests are only logged; nothing is fetched.
                SogouLog.warn("还不支持下载功能");
            }
        });


        mWebView.setErrorPageStateListener(new ErrorPageWebView.ErrorPageStateListener() {
            @Override
            public void onErrorShown() {
                // An error page replaces the logo, so the two never show together.
                mIvWeixinLogo.setVisibility(View.GONE);
            }

            @Override
            public void onErrorHidden() {
            }
        });

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the font panel is open, any touch on the page closes it and is consumed,
                // so the page does not scroll or follow a link on that touch.
                if (mShowFontSizeView) {
                    dismissFontSizeView();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Starts resolving the video source now; until it finishes, video taps show a "not
        // complete yet" toast.
        mGetTencentVideoUrlTask.resolve();
        // Exposes the shared JS bridge to page scripts under the name "JSInvoker".
        mWebView.addJavascriptInterface(JSInvokerFactory.createInstance((BaseActivity) getActivity(), mWebView), "JSInvoker");
    }

    private void hideLogoAndShowContent() {
        // Checked because the progress or page callbacks can fire after onDestroy cleared the
        // field.
        if ((mWebView != null)) {
            mWebView.setVisibility(View.VISIBLE);
        }
        mIvWeixinLogo.setVisibility(View.GONE);
    }

    private void initCollectSuccAlertPop() {
        // Builds the popup only once; later calls keep the existing instance.
        if (collectSuccAlertPop == null) {
            popwindowCollectSuccAlertView = LayoutInflater.from(getActivity()).inflate(R.layout.detail_collect_succ_share_alert, null);
            // Home, back and menu presses dismiss the popup when allowed; the listener returns
            // true for every key, so no key reaches other handlers while the view has focus.
            popwindowCollectSuccAlertView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_HOME
                            || keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_MENU)
                            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        if (isCanDissmissCollectSuccAlertPop()) {
                            collectSuccAlertPop.dismiss();
                        }
                    }
                    return true;
                }
            });
            ((TextView) popwindowCollectSuccAlertView.findViewById(R.id.next)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.onEvent("reading_page_bettom_collection_nexttime");
                    if (isCanDissmissCollectSuccAlertPop()) {
                        collectSuccAlertPop.dismiss();
                    }
                }
            });
            ((TextView) popwindowCollectSuccAlertView.findViewById(R.id.share)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsHelper.onEvent("reading_page_bottom_collection_share");
                    if (isCanDissmissCollectSuccAlertPop()) {
                        onShareClick();
                        collectSuccAlertPop.dismiss();
                    }
                }
            });
            if (collectSuccAlertPop == null) {
                // Fixed size of 138 by 95 dp, converted to pixels for the window.
                int width = DensityUtils.dpToPx(138.0f);
                int height = DensityUtils.dpToPx(95.0f);
                collectSuccAlertPop = new HealthPopupWindow(popwindowCollectSuccAlertView, width, height, true);
                // PopupWindow dismisses on outside touches only when a background drawable is set,
                // which is why an empty BitmapDrawable is assigned.
                collectSuccAlertPop.setBackgroundDrawable(new BitmapDrawable());
                collectSuccAlertPop.update();
                collectSuccAlertPop.setTouchable(true);
                collectSuccAlertPop.setFocusable(true);
                collectSuccAlertPop.setOutsideTouchable(true);
                collectSuccAlertPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {

                    }
                });

            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d("jdoe", "handleMessage msg.what");
        switch (msg.what) {
            case MSG_DISSMISS_COLLECT_SUCC_ALERT:
                if (isCanDissmissCollectSuccAlertPop()) {
                    collectSuccAlertPop.dismiss();
                }
                break;
            default:
                break;

        }
        return false;
    }

    private boolean isCanDissmissCollectSuccAlertPop() {

        // Dismissing is allowed only while the activity is attached and not finishing or destroyed
        // and the popup is actually showing.
        return getActivity() != null && !((BaseActivity) getActivity()).isFinishOrDestroy() &&
                collectSuccAlertPop != null && collectSuccAlertPop.isShowing();
    }

    /**
     * Shows the popup 62 dp from the right edge and one button height from the bottom, and
     * dismisses it after 3000 ms.
     */
    private void showCollectSuccAlertWindow() {
        if (collectSuccAlertPop.getContentView() != null) {
            // Clears any pending dismissal first, so a repeated collect restarts the full 3000 ms
            // timer instead of closing the new popup early.
            handler.removeMessages(MSG_DISSMISS_COLLECT_SUCC_ALERT);
            collectSuccAlertPop.showAtLocation(mBtnMore, Gravity.RIGHT | Gravity.BOTTOM, DensityUtils.dpToPx(62.0f),
                    mBtnMore.getHeight());
            handler.sendEmptyMessageDelayed(MSG_DISSMISS_COLLECT_SUCC_ALERT, 3000);
        }
    }

    /**
     * Picks the URL to load: with transcoding still valid and an open link present,
     * isNeedTranscode true and a bound service, the open link is rewritten through the local
     * server; with either missing it is used as-is; otherwise the plain link is used, with a toast
     * if that is empty.
     */
    private String getValidLink(boolean isNeedTranscode) {
        String url;
        if (mIsTranscodeSuccessed && !TextUtils.isEmpty(mNewsEntity.getOpenLink())) {
            if (mHttpServerBinder != null && isNeedTranscode) {
                url = mHttpServerBinder.rewriteUrl(mNewsEntity.getOpenLink());
            } else {
                url = mNewsEntity.getOpenLink();
            }
        } else {
            url = mNewsEntity.getLink();
            if (TextUtils.isEmpty(url)) {
                ToastUtils.showToast(this, R.string.error_link_tip);
            }
        }
        return url;
    }

    /**
     * Shares directly to the platform stored in preferences, skipping the dialog.
     */
    private void quickShare() {
        AnalyticsHelper.onEvent("reading_page_hand_share_touch");

        String shareSkillPlatform = AppPrefs.getInstance().getShareSkillPlatform();
        SogouLog.debug("share platform = " + shareSkillPlatform);
        // The value "nothing" turns the quick share off; an empty value defaults to "moments".
        if (shareSkillPlatform.equals("nothing")) {
            return;
        } else if (TextUtils.isEmpty(shareSkillPlatform)) {
            shareSkillPlatform = "moments";
        }

        Platform platform = ShareSDK.getPlatform(shareSkillPlatform);
        // Checked in order: a missing client app shows an install hint naming the app, then a
        // missing network shows the offline toast, and only then is the share sent.
        if (!platform.isClientValid()) {
            ToastUtils.showToast(this, getString(R.string.share_skill_plz_install_app, PlatformType.getPlatformAppName(shareSkillPlatform)));
        } else if (!NetworkUtils.isNetworkConnected(getActivity())) {
            ToastUtils.showToast(this, getString(R.string.network_no_alert));
        } else {
            LoadingDialog loadingDialog = new LoadingDialog((BaseActivity) getActivity(), new Handler());
            // The article converts itself into platform-specific share parameters for the chosen
            // platform name.
            ShareParams sp = mNewsEntity.createShareParamConverter().convert(platform.getName(), mNewsEntity);
            SharePlatformController.share((BaseActivity) getActivity(), loadingDialog, platform, sp, new ReadShareListener(mNewsEntity) {
                @Override
                public void onSelected(Platform platform, int sharedFrom) {
                    super.onSelected(platform, sharedFrom);
                    AnalyticsHelper.onEvent("reading_page_hand_share_touch_success");
                }
            });
        }
    }

    private void showMenuWindow() {
        // Anchored at the bottom-right, one button height above the bottom edge.
        mPopMenuWindow.showAtLocation(mBtnMore, Gravity.RIGHT | Gravity.BOTTOM, 0, mBtnMore.getHeight());
    }

    private void refreshCollectBtnState() {
        // The collect lookup runs in doInBackground2 and its result is applied to the button in
        // onResult2.
        LocalAsync.execute(new LocalAsync.ValueTask<Boolean>() {
            @Override
            public void onResult2(Boolean result) {
                applyCollectState(result);
            }

            @Override
            public Boolean doInBackground2() {
                return queryCollectState();
            }

            private Boolean queryCollectState() {
                return CollectDao.isCollected(mNewsEntity.getLink());
            }


            private void applyCollectState(Boolean result) {
                if (result) {
                    mBtnCollect.setSelected(true);
                } else {
                    mBtnCollect.setSelected(false);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Routes the five bottom-bar views registered in initView by their ids; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.ll_read_detail_write_comment:
                onWriteCommentClick();
                break;
            case R.id.btn_read_detail_comment:
                onAllCommentClick();
                break;
            case R.id.btn_read_detail_collect:
                onCollectClick();
                break;
            case R.id.btn_read_detail_share:
                onShareClick();
                break;
            case R.id.btn_read_detail_more:
                onMoreClick();
                break;
            default:
                break;
        }

    }

    /**
     * Toggles collection using a synchronous database check on the calling thread; removing
     * deletes locally, shows a toast and reports the cancel, while adding saves, reports and shows
     * the success popup.
     */
    private void onCollectClick() {
        if (CollectDao.isCollected(mNewsEntity.getLink())) {
            mBtnCollect.setSelected(false);
            CollectDao.deleteByLink(mNewsEntity.getLink());
            ToastUtils.showToast(this, R.string.read_detail_collect_cancel);
            Services.getDataService().cancelCollect(getActivity(), mNewsEntity, mFrom, null);
            AnalyticsHelper.onEvent("reading_page_bottom_collection_cancel");
        } else {
            mBtnCollect.setSelected(true);
            CollectEntity collectEntity = CollectEntity.create(mNewsEntity);
            CollectDao.save(collectEntity);

            Services.getDataService().reportCollectAction(getActivity(), collectEntity, mFrom, null);
            AnalyticsHelper.onEvent("reading_page_bottom_collection_add");
            showCollectSuccAlertWindow();
        }

        // Posted in both branches so an open collect list reloads.
        EventBus.getDefault().post(new CollectListActivity.CollectRefreshEvent());
    }

    private void onRefreshClick() {
        // Offline, only a toast appears; neither the page nor the comment count is reloaded.
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            ToastUtils.showToast(this, R.string.network_no_alert);
        } else {
            // First recovery from an error page: the error page is hidden, the web view stays
            // invisible with the logo shown until the load reveals content, and the transcoded URL
            // is requested again.
            if (mWebView.isShowErrorPage() && !mHasForceRefresh) {
                mWebView.hideErrorPageIfNeeded(0);
                mWebView.setVisibility(View.INVISIBLE);
                mIvWeixinLogo.setVisibility(View.VISIBLE);
                mWebView.loadUrl(getValidLink(true));
            } else {
                // A page served by the local server is reloaded from the open link without
                // rewriting (or from the plain link after a transcode failure); any other page is
                // reloaded in place.
                if (HtmlResourceRewriter.isLocalUrl(mWebView.getUrl())) {
                    mWebView.loadUrl(getValidLink(false));
                } else {
                    mWebView.reload();
                }
                // After this, later refreshes always take this branch even when an error page is
                // showing.
                mHasForceRefresh = true;
            }
            // Each refresh also refetches the comment count and resolves the video source again.
            refreshCommentCount();
            mGetTencentVideoUrlTask.resolve();
        }
    }

    private void onShareClick() {
        AnalyticsHelper.onEvent("reading_page_bottom_share");
        // The share is reported when the dialog opens, before any platform is chosen.
        Services.getDataService().reportShare(getActivity(), mNewsEntity, mFrom, null);
        new ShareDialog.Builder<NewsEntity>((BaseActivity) getActivity(), mNewsEntity)
                .setOnBeforeCopyLinkClickListener(true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsHelper.onEvent("reading_page_bottom_share_copy");
                    }
                })
                .setOnPlatformShareActionListener(new ReadShareListener(mNewsEntity))
                .build().show();
    }

    private void onMoreClick() {

        // The more button toggles the menu: it opens when hidden and closes when showing.
        if (!mPopMenuWindow.isShowing()) {
            showMenuWindow();
            mBtnMore.setSelected(true);
            AnalyticsHelper.onEvent("reading_page_bottom_more");
        } else {
            mPopMenuWindow.dismiss();
        }
    }

    private void dismissFontSizeView() {
        // The flag is cleared at once so touches and back presses stop routing here; the container
        // is hidden only when the animation ends.
        mShowFontSizeView = false;
        Animation hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottombar_dismiss);
        mLlFontSizeSetContainer.startAnimation(hideAnim);
        hideAnim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mLlFontSizeSetContainer.setVisibility(View.GONE);
            }
        });
        // Each close reports the font size showing in the panel.
        AnalyticsHelper.onEventWithValue("reading_page_adjust_word_size_result", "type", "" + mFontSizeSetView.getCurrentFontSize());
    }

    public void onUnlikeClick() {
        // Offline, only a toast appears and the menu stays open.
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            ToastUtils.showToast(this, getString(R.string.network_no_alert));
        } else {
            ToastUtils.showToast(this, getString(R.string.read_detail_reduce_content));
            // Reports the dislike and stores the article in the local read-record store.
            Services.getDataService().reportDislike(getActivity(), mNewsEntity, mFrom, null);
            ReadRecordStore.getInstance().addRecord(mNewsEntity);
            mPopMenuWindow.dismiss();
            AnalyticsHelper.onEvent("reading_page_notintrest");
        }
    }

    private void onTipOffClick() {
        mPopMenuWindow.dismiss();
        // The report page gets the article link as returned by UrlConfig.getPureUrl.
        ReportActivity.gotoActivity(getActivity(), UrlConfig.getPureUrl(mNewsEntity.getLink()));
        AnalyticsHelper.onEvent("reading_page_report");
    }


    private void onFontResizeClick() {
        mPopMenuWindow.dismiss();
        // The view stub is inflated on first use only; later calls reuse the same container and
        // view.
        if (mFontSizeSetView == null) {
            mLlFontSizeSetContainer = ((ViewStub) mLayoutView.findViewById(R.id.viewstub_read_detail_change_fontsize)).inflate();
            mFontSizeSetView = (FontSizeSetView) mLayoutView.findViewById(R.id.change_font_size_view);
            mFontSizeSetView.setDefaultFontSize(AppPrefs.getInstance().getArticleContentFontSize());
            mFontSizeSetView.setOnFontSizeChangeListener(new FontSizeSetView.OnFontSizeChangeListener() {
                @Override
                public void onFontSizeChanged(int fontSize) {
                    // Each change is saved to preferences and broadcast; this fragment's own
                    // onEvent applies it to the web view, as long as the fragment is started.
                    AppPrefs.getInstance().setArticleContentFontSize(fontSize);
                    FontSizeChangedEvent e = new FontSizeChangedEvent();
                    e.fontSize = fontSize;
                    EventBus.getDefault().post(e);
                }
            });
        }
        mLlFontSizeSetContainer.setVisibility(View.VISIBLE);
        mLlFontSizeSetContainer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bottombar_show));
        mShowFontSizeView = true;
        AnalyticsHelper.onEvent("reading_page_adjust_word_size");
    }

    public void reportSubmitCommentStat(boolean isSubCommentFrag) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The count is -1 when no count has arrived yet.
        params.put("comment_count", "" + mCommentCount);
        params.put("url", mNewsEntity.getLink());
        AnalyticsHelper.onEventWithParams(isSubCommentFrag ? "reading_reviews_reply_url" : "reading_reviews_publish_url", params);
    }

    /**
     * Carries a font level chosen in the panel to subscribers; onEvent here applies it to the web
     * view.
     */
    private static class FontSizeChangedEvent {
        int fontSize;
    }

    public void onEvent(FontSizeChangedEvent e) {
        WebTextSizer.setTextSizeLevel(mWebView, e.fontSize);
    }

    /**
     * 更新评论总数ui
     */
    private void refreshCommentCountUI() {
        // A count of zero or less, including the unknown value -1, hides the badge.
        if (mCommentCount <= 0) {
            mTvCommentCount.setVisibility(View.GONE);
        } else {
            mTvCommentCount.setVisibility(View.VISIBLE);
            if (mCommentCount > 0 && mCommentCount <= 9999) {
                mTvCommentCount.setText("" + mCommentCount);
            } else if (mCommentCount > 9999 && mCommentCount <= 990000) {
                // Counts above 9999 show tens of thousands with one digit truncated: 12345 gives
                // w=1, r=2, so "1.2" plus the suffix; 10000 gives r=0 and just "1"; above 990000 a
                // fixed text is used.
                int w = (int) (mCommentCount / 10000);
                int r = (int) ((mCommentCount % 10000) / 1000);
                mTvCommentCount.setText(w + (r == 0 ? "" : "." + r) + getString(R.string.ten_thousand));
            } else {
                mTvCommentCount.setText(getString(R.string.more_then_990000));
            }

            // Counts of 100 and more get the wider background.
            if (mCommentCount > 99) {
                mTvCommentCount.setBackgroundResource(R.drawable.comment_label_big_bg);
            } else {
                mTvCommentCount.setBackgroundResource(R.drawable.comment_label_small_bg);
            }
        }
    }

    /**
     * Nothing happens when the activity is gone; otherwise the count request is marked as waiting
     * before it is sent.
     */
    private void refreshCommentCount() {
        SogouLog.debug("refreshCommentCount");
        CommentManager commentManager = getCyController();
        if (commentManager == null) {
            return;
        }
        mWaitingRefreshCommentPv = true;
        commentManager.getTopicCount(mSid, new CyanRequestListener<TopicCountResp>() {
            @Override
            public void onRequestSucceeded(TopicCountResp topicCountResp) {
                // Success stores the count, clears the waiting flag, updates the badge and reports
                // the statistic if needed; failure is only logged.
                mCommentCount = topicCountResp.count;
                mWaitingRefreshCommentPv = false;
                refreshCommentCountUI();
                trackCommentPvIfNeeded();
            }

            @Override
            public void onRequestFailed(CyanException e) {
                SogouLog.debug("getCommentCount failed : " + e);
            }
        });
    }

    private void trackCommentPvIfNeeded() {
        // Called from onResume and from the count response, so whichever comes last reports; after
        // a pause, the next resume reports the cached count again.
        if (mNeedCommentPv && mCommentCount != -1 && !mWaitingRefreshCommentPv) {
            AnalyticsHelper.onEventWithValue("reading_page_havereviews", "type", "" + mCommentCount);
            SogouLog.debugWithTag("asmith", "READING_PAGE_HAVEREVIEWS count = " + mCommentCount);
            mNeedCommentPv = false;
        }
    }

    /**
     * Reloads the comment block shown in the web view, then refetches the count for the badge.
     */
    public void refreshCommentAsync() {
        CommentManager commentManager = getCyController();
        if (commentManager == null) {
            return;
        }

        commentManager.refreshBlockComment(mWebView);
        refreshCommentCount();
    }

    private void onAllCommentClick() {
        AnalyticsHelper.onEvent("reading_page_reviews_view");

        ((ReadDetailActivity) getActivity()).switchToCommentAllFragment();
    }

    private void onWriteCommentClick() {
        AnalyticsHelper.onEvent("reading_page_reviews_input");
        // Opens comment input for this article's topic id.
        getCyController().comment(mSid);
    }

    private CommentManager getCyController() {
        // Returns null when detached; otherwise the activity's shared comment controller.
        if (getActivity() == null) {
            return null;
        } else {
            return ((ReadDetailActivity) getActivity()).getCyCommentController();
        }
    }
}
