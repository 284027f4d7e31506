/*
 * Lays a caller-supplied error view over the web page and removes it again, and reports where each
 * scroll position lies to a listener. showErrorPage adds the error view as a full-size child. The
 * navigation calls (loadUrl, reload, goBack, goForward, goBackOrForward) go through
 * hideErrorPageIfNeeded, which removes the view at once or after a delay through one shared
 * runnable. The mShowError flag is shared by these paths and by touch dispatch. showErrorPage does
 * nothing until initErrorPage has supplied a view.
 */
package com.evrovan.health.base.widget.webview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evrovan.health.utils.SogouLog;
import com.evrovan.health.utils.ViewUtils;

public class ErrorPageWebView extends CustomWebView {

    /**
     * Milliseconds that loadUrl and reload wait before removing the error view; history moves pass
     * 0 instead.
     */
    private static final int HIDDEN_ERROR_DELAY = 1000;

    private View mErrorPage;
    /**
     * Set by showErrorPage and cleared by the hide runnable; it stops the view being added twice
     * and gates both hiding and touch filtering.
     */
    private boolean mShowError = false;
    private ErrorPageStateListener mListener;
    private ScrollChangeStateListener mScrollChangeStateListener;

    /**
     * Each method fires once per transition, because show and hide both check mShowError before
     * acting.
     */
    public interface ErrorPageStateListener {
        void onErrorShown();
        void onErrorHidden();
    }

    // Reports where the scroll position lies relative to the bottom and the top of the page.
    public interface ScrollChangeStateListener {

        void onPageEnd(int l, int t, int oldl, int oldt);

        // more than 300 px away from the bottom
        void onScrolledAway(int l, int t, int oldl, int oldt);

        void onPageTop(int l, int t, int oldl, int oldt);

        void onPageMiddle(int l, int t, int oldl, int oldt);

    }

    public ErrorPageWebView(Context context) {
        super(context);
    }

    public ErrorPageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorPageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setErrorPageStateListener(ErrorPageStateListener listener) {
        mListener = listener;
    }

    public ScrollChangeStateListener getmScrollChangeStateListener() {
        return mScrollChangeStateListener;
    }

    public void setmScrollChangeStateListener(ScrollChangeStateListener mScrollChangeStateListener) {
        this.mScrollChangeStateListener = mScrollChangeStateListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
        // Compares the rendered page height in pixels with the bottom edge of the visible area;
        // e.g. content 2000 at scale 1.5 gives 3000, and height 1200 plus scrollY 1800 also gives
        // 3000, a gap under 1 that counts as the end.
        float webViewContent = getContentHeight() * getScale();
        float webViewCurrent = getHeight() + getScrollY();
        Log.i("TAG1", "webview.getScrollY()====>>" + getScrollY());
        if (Math.abs(webViewContent - webViewCurrent) < 1) {
            Log.i("pengpeng", "onPageEnd");
            if (mScrollChangeStateListener != null) {
                mScrollChangeStateListener.onPageEnd(l, t, oldl, oldt);
            }

        } else if (Math.abs(webViewContent - webViewCurrent) > 300) {


            // A gap above 300 (scrollY 1000 gives 2200 against 3000) reports onScrolledAway;
            // onPageTop also fires here, after it, but only when scrollY is 0 and this branch was
            // reached.
            if (mScrollChangeStateListener != null) {
                mScrollChangeStateListener.onScrolledAway(l, t, oldl, oldt);
            }

            if (getScrollY() == 0) {
                Log.i("pengpeng", "onPageTop");
                if (mScrollChangeStateListener != null) {
                    mScrollChangeStateListener.onPageTop(l, t, oldl, oldt);
                }

                // The webview is at the top

            }

        } else {
            // Gaps from 1 to 300 pixels land here.
            if (mScrollChangeStateListener != null) {
                mScrollChangeStateListener.onPageMiddle(l, t, oldl, oldt);
            }

        }


    }

    //**** 显示错误页面 ***//

    public void initErrorPage(View view) {
        mErrorPage = view;
    }

    public boolean isShowErrorPage() {
        return mShowError;
    }

    public void showErrorPage() {
        if (mErrorPage != null && !mShowError) {
            mShowError = true;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // A view that still has a parent cannot be added again, so it is detached first.
            ViewUtils.removeFromParent(mErrorPage);
            this.addView(mErrorPage, 0, params); // 覆盖掉原来的view
            // After being added at index 0, it is moved last in child order so that it draws over
            // the page.
            mErrorPage.bringToFront();

            if (mListener != null) {
                mListener.onErrorShown();
            }
        }
    }

    public void hideErrorPageIfNeeded(int delay) {
        SogouLog.info("hideErrorPageIfNeeded");
        if (mErrorPage != null && mShowError) {
            removeCallbacks(hiddenErrorPageRunnable);
            if (delay == 0) {
                hiddenErrorPageRunnable.run();
            } else {
                // The view's own queue holds the pending hide, so a later call replaces it.
                postDelayed(hiddenErrorPageRunnable, delay);
            }
        }
    }



    @Override
    public void loadUrl(String url) {
        // Every URL except the one script call compared here schedules the delayed hide, and so
        // does a null or empty URL.
        if (TextUtils.isEmpty(url) || !url.equals("javascript:setflashfocus()")) {
            hideErrorPageIfNeeded(HIDDEN_ERROR_DELAY);
        }

        super.loadUrl(url);
    }

    @Override
    public void reload() {
        hideErrorPageIfNeeded(HIDDEN_ERROR_DELAY);
        super.reload();
    }

    @Override
    public void goBack() {
        // History moves drop the overlay at once, before the navigation starts.
        hideErrorPageIfNeeded(0);
        super.goBack();
    }

    @Override
    public void goForward() {
        hideErrorPageIfNeeded(0);
        super.goForward();
    }

    @Override
    public void goBackOrForward(int steps) {
        hideErrorPageIfNeeded(0);
        super.goBackOrForward(steps);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the overlay is up, drag moves are dropped and not dispatched, so the page cannot
        // scroll; down and up events still pass, so taps reach the children.
        if (mShowError) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * One shared instance, so removeCallbacks can cancel a pending delayed hide.
     */
    private Runnable hiddenErrorPageRunnable = new Runnable() {

        @Override
        public void run() {
            SogouLog.info("hiddenErrorPageRunnable");
            // Clearing the flag lets a later showErrorPage add the view again.
            mShowError = false;
            ErrorPageWebView.this.removeView(mErrorPage);

            if (mListener != null) {
                mListener.onErrorHidden();
            }
        }
    };
}
