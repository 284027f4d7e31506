package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SView extends View {
	public SView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
