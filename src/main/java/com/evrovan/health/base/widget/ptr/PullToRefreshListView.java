/*
 * Puts an SListView under the pull header and allows a pull only when the list's first row sits at
 * its top. The list's scroll listener is set once in the constructor. It passes each scroll event
 * to every listener added through addOnScrollListener, in the order they were added, and the
 * last-item callback to the one listener set last.
 */
package com.evrovan.health.base.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.evrovan.health.base.widget.OnCustomScrollListener;
import com.evrovan.widget.SListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull to refresh over an SListView. Scroll events go to every added scroll listener, and the
 * last-item listener is told when scrolling stops with the last item in view.
 */
public class PullToRefreshListView extends PullToRefreshBase<SListView> {

    /**
     * Listeners are only ever added, never removed, and a listener added twice is called twice per
     * event.
     */
    private List<AbsListView.OnScrollListener> mScrollListeners = new ArrayList<AbsListView.OnScrollListener>();
    private OnLastItemVisibleListener mOnLastItemVisibleListener;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This takes the list's only scroll listener slot, so other code must register through
        // addOnScrollListener rather than replace it.
        getRefreshableView().setOnScrollListener(new OnCustomScrollListener() {
            @Override
            public void onScrollStateChanged2(AbsListView view, int scrollState) {
                for (AbsListView.OnScrollListener listener : mScrollListeners) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (AbsListView.OnScrollListener listener : mScrollListeners) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }

            @Override
            public void onLastItemVisable() {
                if (mOnLastItemVisibleListener != null) {
                    mOnLastItemVisibleListener.onLastItemVisible();
                }
            }
        });
    }

    @Override
    protected SListView createRefreshableView(Context context, AttributeSet attrs) {
        // This runs inside the base constructor, before mScrollListeners is assigned, so it must
        // not touch this class's fields. The attrs are not passed on to the list.
        return new SListView(context, null);
    }

    @Override
    protected boolean isReadyForPull() {
        SListView listView = getRefreshableView();
        // An empty list has nothing to scroll, so a pull is always allowed.
        if (listView.getChildCount() == 0) {
            return true;
        }
        View first = listView.getChildAt(0);
        // Position 0 must be first and not scrolled under the top padding. A first row at top -10
        // with padding 0 means the list is scrolled, so the drag scrolls the list instead.
        return listView.getFirstVisiblePosition() == 0 && first.getTop() >= listView.getPaddingTop();
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    public void addOnScrollListener(AbsListView.OnScrollListener listener) {
        mScrollListeners.add(listener);
    }
}
