package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SImageView extends ImageView {
	public SImageView(Context context) {
		super(context);
	}

	public SImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
