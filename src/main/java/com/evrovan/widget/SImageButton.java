package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SImageButton extends ImageButton {
	public SImageButton(Context context) {
		super(context);
	}

	public SImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
