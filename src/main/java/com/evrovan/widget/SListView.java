package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SListView extends ListView {
	public SListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
