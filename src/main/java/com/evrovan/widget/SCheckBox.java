package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class SCheckBox extends CheckBox {
	public SCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
