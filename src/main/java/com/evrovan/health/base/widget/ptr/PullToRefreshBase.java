/*
 * Builds a vertical layout with a header of height 0 above the subclass's view, and turns a
 * downward drag into header height. onInterceptTouchEvent claims a gesture once the finger has
 * moved down past the touch slop while isReadyForPull holds. onTouchEvent then sizes the header
 * and, on release, either calls setRefreshing or closes the header again. mRefreshing blocks new
 * pulls until onRefreshComplete clears it.
 */
package com.evrovan.health.base.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A header above a refreshable view T. When T is at its top, pulling down opens the header;
 * releasing it past its full height starts a refresh, which stays shown until
 * onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * Finger travel is divided by this before it becomes header height, so a 300 px drag opens the
     * header 150 px.
     */
    private static final float PULL_RESISTANCE = 2f;

    private T mRefreshableView;
    private LinearLayout mHeader;
    private TextView mHeaderText;
    private ProgressBar mHeaderProgress;
    private int mHeaderHeight;
    private int mTouchSlop;
    private float mDownY;
    private boolean mPulling;
    private boolean mRefreshing;
    private OnRefreshListener<T> mOnRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Full header height: 56 dp in pixels, which at density 3.0 is 168 px, with an 84 px
        // square progress bar. Pulling to at least this height arms a refresh.
        mHeaderHeight = (int) (56 * context.getResources().getDisplayMetrics().density);

        mHeader = new LinearLayout(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context);
        mHeaderProgress.setVisibility(GONE);
        mHeader.addView(mHeaderProgress, new LayoutParams(mHeaderHeight / 2, mHeaderHeight / 2));
        mHeaderText = new TextView(context);
        mHeader.addView(mHeaderText);
        // The header starts at height 0, so it stays hidden until setHeaderHeight grows it by
        // editing these same layout params.
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        // Called from this constructor, so a subclass's override runs before that subclass's own
        // field initializers and must not rely on them.
        mRefreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 makes the view fill whatever space the header leaves.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when T shows its very top, so a pull down opens the header. */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Shows the refreshing header (only when showHeader is true) and calls the refresh listener.
     */
    public void setRefreshing(boolean showHeader) {
        mRefreshing = true;
        mHeaderText.setText("正在刷新…");
        mHeaderProgress.setVisibility(VISIBLE);
        // With showHeader false the refresh still runs and the listener is still called; only the
        // header stays closed.
        setHeaderHeight(showHeader ? mHeaderHeight : 0);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mHeaderProgress.setVisibility(GONE);
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a refresh is shown nothing is intercepted, so the content scrolls normally and no
        // second refresh can start.
        if (mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                // Each new gesture starts unclaimed, so a pull from the previous gesture does not
                // carry over.
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move past the slop counts, and isReadyForPull is asked only
                // then. Once this is true, the rest of the gesture goes to onTouchEvent.
                if (ev.getY() - mDownY > mTouchSlop && isReadyForPull()) {
                    mPulling = true;
                }
                break;
            default:
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPulling) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Height is measured from the down point, so the slop distance is included: with
                // mDownY 100 and y 500 the header is 200 px. Moving back above the down point
                // clamps it to 0.
                int height = (int) Math.max(0, (ev.getY() - mDownY) / PULL_RESISTANCE);
                mHeaderText.setText(height >= mHeaderHeight ? "松开刷新" : "下拉刷新");
                setHeaderHeight(height);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                // The height left by the last move decides. At or past full height, an up starts a
                // refresh with the header shown; a cancel never refreshes.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mHeader.getLayoutParams().height >= mHeaderHeight) {
                    setRefreshing(true);
                } else {
                    setHeaderHeight(0);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Changing the params alone does not resize the header; requestLayout makes it be measured
     * again.
     */
    private void setHeaderHeight(int height) {
        mHeader.getLayoutParams().height = height;
        mHeader.requestLayout();
    }
}
