package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class SGridView extends GridView {
	public SGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
