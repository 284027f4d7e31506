package com.evrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SWebView extends WebView {
	public SWebView(Context context) {
		super(context);
	}

	public SWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
