/*
 * Guards against rapid repeat clicks in two ways: a per-view wrapper stored in the view's tag
 * drops clicks while its delay window is open, and a global timestamp check reports clicks under
 * 1800 ms apart.
 */
package com.evrovan.health.utils;

import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;

public class ClickUtils {
	public static void setClickListener(final View view, final OnClickListener listener) {
		setClickListenerWithDelay(view, 500, listener);
	}

	public static void setClickListenerWithDelay(final View view, final int delayMillis, 
			final OnClickListener listener) {
		// The wrapper is kept in the view's tag and read back on every click, so this view's tag
		// must stay a ClickWrapper; with no ClickWrapper tag, clicks are only logged and dropped.
		view.setTag(new ClickWrapper(listener, delayMillis));
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Object rawTag = view.getTag();
				final ClickWrapper tag = rawTag instanceof ClickWrapper ? (ClickWrapper) rawTag : null;
				if (tag == null) {
					SogouLog.warn("View = " + view + ", getTag() 不是ClickWrapper, 而是" 
							+ view.getTag());
					return;
				}
				
				if (tag.clicking) {
					SogouLog.debug("click too fast");
					return;
				}
				
				// The flag is set and its reset is posted before the listener runs, so the window
				// reopens after delayMillis even if the listener throws.
				tag.clicking = true;
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						tag.clicking = false;
					}
				}, tag.delayMillis);
				
				tag.listener.onClick(v);
			}
		});
	}

	private static class ClickWrapper {
		boolean clicking = false;
		OnClickListener listener;
		int delayMillis;

		public ClickWrapper(OnClickListener listener, int delayMillis) {
			this.listener = listener;
			this.delayMillis = delayMillis;
		}
	}
	
	/**
	 * Shared by every caller of isFastClick, so all callers share one timeline.
	 */
	private static long lastClickTime;
	
	/**
	 * 判断是否快速点击。
	 * */
	@SuppressWarnings("unused")
	public static boolean isFastClick() {
	    long time = System.currentTimeMillis();   
	    long timeD = time - lastClickTime;
	    // Only accepted clicks update lastClickTime, so the window counts from the last call that
	    // returned false. The first call, or a clock that moved backwards (timeD <= 0), is never
	    // fast.
	    if ( 0 < timeD && timeD < 1800) {   
	        return true;   
	    }   
	    lastClickTime = time;   
	    return false;   
	}
}
