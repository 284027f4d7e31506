package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class STextView extends TextView {
	public STextView(Context context) {
		super(context);
	}

	public STextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
