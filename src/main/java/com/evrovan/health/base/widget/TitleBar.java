/*
 * RelativeLayout that inflates a base title-bar layout and then takes up to three caller views,
 * pinned to the left edge, the right edge and the center, each vertically centered, with fixed IDs
 * and margins from dimension resources. The generic parameters type the three slots, so
 * getViewLeft, getViewRight and getViewMiddle return the added views without casts; each is null
 * until its add method is called.
 */
package com.evrovan.health.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrovan.health.R;
import com.evrovan.widget.SRelativeLayout;

public class TitleBar<S extends View, M extends View, E extends View>
		extends SRelativeLayout{

	private Context mContext;
	private E mViewEnd;
	private S mViewStart;
	private M mViewMiddle;

	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.view_base_titlebar, this,
				true);
	}

	public void addLeft(S view) {
		// The view must already have layout params; only their width and height are copied into
		// new RelativeLayout params, so other rules and margins are dropped.
		int width = view.getLayoutParams().width;
		int height = view.getLayoutParams().height;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.base_titlebar_btn_margin_edge);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		// The fixed ID is set on each call; adding a second left view leaves two children sharing
		// it, and the getter returns the later one.
		view.setId(R.id.titlebar_left);
		addView(view, lp);
		mViewStart = view;
	}

	public void addRight(E view) {
		int width = view.getLayoutParams().width;
		int height = view.getLayoutParams().height;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.base_titlebar_btn_margin_edge);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		view.setId(R.id.titlebar_right);
		addView(view, lp);
		mViewEnd = view;
	}

	public void addCenter(M view) {
		int height = view.getLayoutParams().height;
		int width = view.getLayoutParams().width;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		// -1 is RelativeLayout.TRUE, centering the view both horizontally and vertically.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		lp.leftMargin = getResources()
				.getDimensionPixelSize(R.dimen.base_titlebar_middle_view_margin);
		lp.rightMargin = getResources()
				.getDimensionPixelSize(R.dimen.base_titlebar_middle_view_margin);
		view.setId(R.id.titlebar_center);
		addView(view, lp);
		mViewMiddle = view;
	}

	public S getViewLeft() {
		return mViewStart;
	}

	public E getViewRight() {
		return mViewEnd;
	}

	public M getViewMiddle() {
		return mViewMiddle;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only delegates to the superclass; touch handling is unchanged.
		return super.dispatchTouchEvent(ev);
	}

}
