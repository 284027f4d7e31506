package com.evrovan.health.base.widget.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.health.utils.ViewUtils;
import com.evrovan.widget.SWebView;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.VersionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * WebView preset for this app: fixed settings, pinch zoom only with two or more fingers, and an
 * about:blank placeholder on KitKat and later that back navigation steps over. The client must be
 * set through setCustomWebViewClient.
 */
public class CustomWebView extends SWebView {

    private static final String TAG = "CustomWebView";

    /**
     * These Method lookups are static and shared by every instance. A null Method makes the
     * matching do... wrapper a no-op.
     */
    private static boolean mBoMethodsLoaded = false;
    private static Method mOnPauseMethod = null;
    private static Method mOnResumeMethod = null;
    private static Method mSetFindIsUp = null;
    private static Method mNotifyFindDialogDismissed = null;

    private Context mContext;

    private CustomWebViewClient mCustomWebViewClient;

    private static String ABOUT_BLANK = "about:blank";
    /**
     * URLs that tryGoBack skips instead of returning to. Only about:blank is added.
     */
    final Set<String> mIgnoreUrls = new HashSet<String>();

    public CustomWebView(Context context) {
        super(context);
        mContext = context;
        init();

    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Settings are applied before loadBlankUrlIfNeeded, so the about:blank load already uses the
     * final user agent and cache settings.
     */
    private void init() {
        initializeOptions();
        initIgnoreUrls();
        loadMethods();
        loadBlankUrlIfNeeded();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void initializeOptions() {
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSaveFormData(true);
        settings.setSavePassword(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The suffix is appended to the platform default user agent. channelName takes the full
        // string only while it is still empty, so the first instance decides it.
        String ua = this.getSettings().getUserAgentString();
        ua += " SogouHealthbook Android 2.0";
        settings.setUserAgentString(ua);

        if (TextUtils.isEmpty(HealthApplication.channelName)) {
            HealthApplication.channelName = ua;
        }

        // CookieManager is process-wide, so this applies to every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setSupportZoom(true);
        setLongClickable(true);
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setDrawingCacheEnabled(true);

        /** 禁用overscroll glow的显示 **/
        if (VersionUtils.supportsOverScroll()) {
            this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // 设置网页缓存
        settings.setAppCacheEnabled(true);
        // 8 * 1024 * 1024 = 8 MiB cap for the app cache.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setAppCachePath(getContext().getDir("cache", 0).getPath());
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDatabaseEnabled(false);// SQL缓存
        settings.setDomStorageEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() is not masked, so the pointer index stays in bits 8 and up.
        // ACTION_POINTER_DOWN (5) matches only index 0. Index 1 arrives as 5 + (1 << 8) = 261 and
        // index 2 as 5 + (2 << 8) = 517. Up works the same way: 6, 262, 518. Higher indices fall
        // through untouched.
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // pointer down with pointer index 1 and 2
            case 261:
            case 517:
                // Zoom is enabled only while more than one pointer is down. A single-finger down
                // turns it off, so one-finger gestures cannot zoom.
                try {
                    int pointerCount = event.getPointerCount();
                    if (pointerCount > 1) {
                        this.getSettings().setBuiltInZoomControls(true);
                        this.getSettings().setSupportZoom(true);
                    } else {
                        this.getSettings().setBuiltInZoomControls(false);
                        this.getSettings().setSupportZoom(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // pointer up with pointer index 1 and 2
            case 262:
            case 518:
                // Any pointer going up disables zoom again. It comes back on the next down that
                // sees two or more pointers.
                try {
                    this.getSettings().setBuiltInZoomControls(false);
                    this.getSettings().setSupportZoom(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void initIgnoreUrls() {
        mIgnoreUrls.add(ABOUT_BLANK);
    }

    /**
     * On KitKat and later the view starts on about:blank. That entry sits at index 0 of the
     * history, which is why tryGoBack treats index 1 as the first real page.
     */
    private void loadBlankUrlIfNeeded() {
        if (isChromiumCore()) {
            loadUrl(ABOUT_BLANK);
        }
    }

    static boolean isChromiumCore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * pauseTimers and resumeTimers act on the JavaScript timers of every WebView in the process,
     * not only this one.
     */
    public void resume() {
        try {
            doOnResume();
            resumeTimers();
            // ErrorPageWebView.loadUrl matches this exact string and leaves the error page up, so
            // change both together.
            loadUrl("javascript:setflashfocus()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        try {
            doOnPause();
            pauseTimers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls WebView.onPause through the cached Method and does nothing if the lookup failed.
     * Exceptions other than the three logged ones are swallowed without a log.
     */
    private void doOnPause() {
        if (mOnPauseMethod != null) {
            try {
                mOnPauseMethod.invoke(this);
            } catch (IllegalArgumentException e) {
                SogouLog.errorWithTag(TAG, "doOnPause(): " + e.getMessage());
            } catch (IllegalAccessException e) {
                SogouLog.errorWithTag(TAG, "doOnPause(): " + e.getMessage());
            } catch (InvocationTargetException e) {
                SogouLog.errorWithTag(TAG, "doOnPause(): " + e.getMessage());
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private void doOnResume() {
        if (mOnResumeMethod != null) {
            try {
                mOnResumeMethod.invoke(this);
            } catch (IllegalArgumentException e) {
                SogouLog.errorWithTag(TAG, "doOnResume(): " + e.getMessage());
            } catch (IllegalAccessException e) {
                SogouLog.errorWithTag(TAG, "doOnResume(): " + e.getMessage());
            } catch (InvocationTargetException e) {
                SogouLog.errorWithTag(TAG, "doOnResume(): " + e.getMessage());
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public void doSetFindIsUp(boolean value) {
        if (mSetFindIsUp != null) {
            try {
                mSetFindIsUp.invoke(this, value);
            } catch (IllegalArgumentException e) {
                SogouLog.errorWithTag(TAG, "doSetFindIsUp(): " + e.getMessage());
            } catch (IllegalAccessException e) {
                SogouLog.errorWithTag(TAG, "doSetFindIsUp(): " + e.getMessage());
            } catch (InvocationTargetException e) {
                SogouLog.errorWithTag(TAG, "doSetFindIsUp(): " + e.getMessage());
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public void doNotifyFindDialogDismissed() {
        if (mNotifyFindDialogDismissed != null) {
            try {
                mNotifyFindDialogDismissed.invoke(this);
            } catch (IllegalArgumentException e) {
                SogouLog.errorWithTag(TAG, "doNotifyFindDialogDismissed(): " + e.getMessage());
            } catch (IllegalAccessException e) {
                SogouLog.errorWithTag(TAG, "doNotifyFindDialogDismissed(): " + e.getMessage());
            } catch (InvocationTargetException e) {
                SogouLog.errorWithTag(TAG, "doNotifyFindDialogDismissed(): " + e.getMessage());
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Runs once per process. The flag is set even after a failed lookup, so the lookup is not
     * retried and both methods stay null.
     */
    private void loadMethods() {
        if (!mBoMethodsLoaded) {
            try {
                mOnPauseMethod = WebView.class.getMethod("onPause");
                mOnResumeMethod = WebView.class.getMethod("onResume");
            } catch (SecurityException e) {
                SogouLog.errorWithTag(TAG, "loadMethods(): " + e.getMessage());
                mOnPauseMethod = null;
                mOnResumeMethod = null;
            } catch (NoSuchMethodException e) {
                SogouLog.errorWithTag(TAG, "loadMethods(): " + e.getMessage());
                mOnPauseMethod = null;
                mOnResumeMethod = null;
            }

            mBoMethodsLoaded = true;
        }
    }

    @Override
    public void destroy() {
        // WebView should be out of the view hierarchy before destroy(), so children and the parent
        // link are removed first. On KitKat and later about:blank is loaded before the view is
        // torn down.
        removeAllViews();
        ViewUtils.removeFromParent(this);
        if (isChromiumCore()) {
            loadUrl(ABOUT_BLANK);
        }

        super.destroy();
    }

    /**
     * 刷新
     */
    public boolean tryRefresh(String url) {
        // Returns false only when there is no network. An exception from reload is printed and
        // still reported as true.
        try {
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                return false;
            }
            reload();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 返回
     */
    public boolean tryGoBack() {
        // True means a navigation was started. False means there is nothing to go back to and the
        // caller handles back itself.
        if (!canGoBack()) {
            return false;
        }
        if (isChromiumCore()) {
            WebBackForwardList backForwardList = copyBackForwardList();
            // Index 0 holds the initial about:blank, so a current index of 1 or less has no real
            // page behind it.
            if (backForwardList == null || backForwardList.getCurrentIndex() <= 1) {
                return false;
            }

            int current = backForwardList.getCurrentIndex();
            // Each earlier blank entry, and each entry right after a blank one, adds one step.
            // Example: history [about:blank, A, B, about:blank] with current 3 keeps step 2 and
            // lands on A at index 1.
            int step = 2;
            WebHistoryItem currentItem = backForwardList.getItemAtIndex(current);

            if (currentItem != null && mIgnoreUrls.contains(currentItem.getUrl())) { // 当前是about:blank
                int i = current - 1;
                for (; i >= 0; i--) {
                    WebHistoryItem item = backForwardList.getItemAtIndex(i);
                    if (item != null && mIgnoreUrls.contains(item.getUrl())) {
                        step++;
                        continue;
                    }
                    else if (i - 1 >= 0 && backForwardList.getItemAtIndex(i - 1) != null
                            && ABOUT_BLANK.equals(backForwardList.getItemAtIndex(i - 1).getUrl())) {
                        step++;
                        continue;
                    }
                    break;
                }
            } else if (current - 1 == 0 && backForwardList.getItemAtIndex(current - 1) != null
                    && ABOUT_BLANK.equals(backForwardList.getItemAtIndex(current - 1).getUrl())) {
                // the only earlier entry is about:blank, so step stays 2 and nothing is left to go back to
            } else {
                // The current page is a real page, so go back exactly one entry.
                step = 1;
            }

            // A count that reaches past index 0 leaves no target, so return false rather than pass
            // an out-of-range offset.
            if (current - step < 0) {
                return false;
            }

            goBackOrForward(-step);
            return true;
        }

        // Before KitKat there is no blank placeholder, so a plain goBack is enough.
        goBack();
        return true;
    }

    public String getProviderName() {
        String result = "exception";
        try {
            // getMethod also finds public inherited methods. The result stays "exception" when the
            // lookup or call throws one of the caught types.
            Method getWebViewProvider = this.getClass().getMethod("getWebViewProvider");
            Object obj = getWebViewProvider.invoke(this);
            result = obj.toString();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 
     * @param step
     * @return -1 表示不能返回
     */
    @Deprecated
    private int checkBlankWebExit(int step) {
        if (!canGoBack()) {
            return -1;
        }
        WebBackForwardList backForwardList = copyBackForwardList();
        if (backForwardList == null || backForwardList.getCurrentIndex() - step < 0) {
            return -1;
        }

        int currentIndex = backForwardList.getCurrentIndex();
        WebHistoryItem item = backForwardList.getItemAtIndex(currentIndex - step);
        if (item != null && ABOUT_BLANK.contains(item.getUrl())) {
            if (currentIndex - step == 0) {
                return -1;
            }
            else {
                step++;
            }
        }
        return step;
    }

    protected void printWebViewBackList() {
        printWebViewBackList("");
    }

    public void printWebViewBackList(String from) {
    }

    /**
     * Always throws, so every client has to go through setCustomWebViewClient and stays reachable
     * by triggerOnReceivedError.
     */
    @Deprecated
    @Override
    public void setWebViewClient(WebViewClient client) {
        throw new RuntimeException("请调用setCustomWebViewClient()");
    }

    public void setCustomWebViewClient(CustomWebViewClient client) {
        mCustomWebViewClient = client;
        // Calls super directly to bypass the throwing override above.
        super.setWebViewClient(client);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Visibility follows attachment: VISIBLE while attached, GONE once detached.
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setVisibility(View.GONE);
    }

    // Forwards an error to the custom client by hand.
    public void triggerOnReceivedError(int errorCode, String description) {
        // No-op until a custom client is set. The current URL is passed as the failing URL.
        if (mCustomWebViewClient != null) {
            mCustomWebViewClient.onReceivedError(this, errorCode, description, getUrl());
        }
    }

    public static boolean isAboutBlank(String url) {
        // Exact match only; about:blank followed by a fragment or query does not count.
        return ABOUT_BLANK.equals(url);
    }

}
