/*
 * Events are only observed here, never consumed, before ViewPager handles them. The caller must
 * keep setCurrentView and setpagerCount up to date for the last-page check to work.
 */
package com.taltevel.common.zoomimagegroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.taltevel.common.R;

/**
 * 大图浏览的 ViewPager。适配器把当前页告诉它；在最后一页继续向后滑时提示已经是最后一张。
 * 放大后的图片能横向移动时，横向拖动交给图片（ViewPager 会询问子视图的 canScrollHorizontally）。
 */
public class ViewPagerEx2 extends ViewPager {

	private ZoomPageView mCurrentView;
	/**
	 * 最后一页的下标，-1 表示没有页
	 */
	private int mLastIndex = -1;
	private float mDownX;
	private final int mTouchSlop;

	public ViewPagerEx2(Context context) {
		this(context, null);
	}

	public ViewPagerEx2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Touch slop is the system distance that separates a drag from a tap, so shorter swipes do
		// not trigger the toast.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ZoomPageView getCurrentView() {
		return mCurrentView;
	}

	public void setCurrentView(ZoomPageView view) {
		mCurrentView = view;
	}

	/**
	 * 当前页已下载好的图片，没有则返回 null
	 */
	public Bitmap getCurrentBitmap() {
		if (mCurrentView instanceof SelfDownloadImageView) {
			return ((SelfDownloadImageView) mCurrentView).getmSaveBitmap();
		}
		return null;
	}

	/**
	 * @param lastIndex 最后一页的下标（页数减一）
	 */
	public void setpagerCount(int lastIndex) {
		mLastIndex = lastIndex;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				break;
			case MotionEvent.ACTION_UP:
				// Example: a touch that goes down at x 600 and up at x 400 with a slop of 16 is a
				// 200 px swipe toward the next page. On the last page it shows the toast unless
				// the zoomed image could still pan right.
				if (mLastIndex >= 0 && getCurrentItem() == mLastIndex
					&& mDownX - ev.getX() > mTouchSlop && !currentViewCanScrollForward()) {
					Toast.makeText(getContext(), R.string.zoom_last_photo, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
		}
		// super is always called, so the pager still handles the drag normally.
		return super.dispatchTouchEvent(ev);
	}

	private boolean currentViewCanScrollForward() {
		return mCurrentView instanceof View && ((View) mCurrentView).canScrollHorizontally(1);
	}
}
