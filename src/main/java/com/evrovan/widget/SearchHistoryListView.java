/*
 * ListView that takes the full height of all its rows instead of scrolling within a bounded
 * height.
 */
package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SearchHistoryListView extends ListView {
	public SearchHistoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SearchHistoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchHistoryListView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A huge AT_MOST size makes ListView measure every row and report their total height; the
		// >> 2 keeps the value inside MeasureSpec's 30-bit size field.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
