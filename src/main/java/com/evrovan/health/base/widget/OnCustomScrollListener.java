/*
 * Adapts AbsListView.OnScrollListener: both callbacks are final, forward to the onScroll2 and
 * onScrollStateChanged2 hooks, and add end-of-list detection, calling onLastItemVisable when
 * scrolling goes idle while the latest onScroll saw the list's end.
 */
package com.evrovan.health.base.widget;

import android.widget.AbsListView;

public abstract class OnCustomScrollListener implements AbsListView.OnScrollListener {

    private boolean mLastItemVisible;

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        onScrollStateChanged2(view, scrollState);
        if (mLastItemVisible && scrollState == SCROLL_STATE_IDLE) {
            onLastItemVisable();
        }
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Counts as the end once the second-to-last item is visible: with 20 items, first 15 and 4
        // visible, 19 >= 19.
        mLastItemVisible = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
    }

    public void onScrollStateChanged2(AbsListView view, int scrollState) {

    }

    public void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public void onLastItemVisable() {

    }
}
