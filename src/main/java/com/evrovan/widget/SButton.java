package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SButton extends Button {
	public SButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
