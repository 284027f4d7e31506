package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SProgressBar extends ProgressBar {
	public SProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
