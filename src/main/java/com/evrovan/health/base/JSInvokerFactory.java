/*
 * Builds a JSInvoker for an activity and its WebView, returning a new JSInvokerImpl on each call.
 */
package com.evrovan.health.base;

import android.webkit.WebView;

import com.evrovan.health.app.BaseActivity;

public class JSInvokerFactory {

	public static JSInvoker createInstance(BaseActivity activity, WebView contentView) {
		return new JSInvokerImpl(activity, contentView);
	}
}
