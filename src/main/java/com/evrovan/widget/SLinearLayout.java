package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SLinearLayout extends LinearLayout {
	public SLinearLayout(Context context) {
		super(context);
	}

	public SLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
