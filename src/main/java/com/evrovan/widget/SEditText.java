package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SEditText extends EditText {
	public SEditText(Context context) {
		super(context);
	}

	public SEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
