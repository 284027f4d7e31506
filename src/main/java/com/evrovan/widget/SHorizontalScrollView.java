package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SHorizontalScrollView extends HorizontalScrollView {
	public SHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
