/*
 * View helpers: mirror a touch's press onto other views as selected state, and detach a view from
 * its parent.
 */
package com.evrovan.health.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

public class ViewUtils {

	public static void setPressedSelectedViews(View view, final View[] views) {
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					for (View v2 : views) {
						if (v2 != null) {
							v2.setSelected(true);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Deselection is posted 20 ms after release or cancel, so a quick tap still
					// shows the selected state briefly.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							for (View v2 : views) {
								if (v2 != null) {
									v2.setSelected(false);
								}
							}
						}
					}, 20);
					break;
				default:
					break;
				}
				// Returning false leaves the touch unconsumed, so the view's own press and click
				// handling still runs.
				return false;
			}
		});
	}

	public static void removeFromParent(View view) {
		if (view.getParent() instanceof ViewGroup) {
			ViewGroup viewParent = (ViewGroup) view.getParent();
			if (viewParent != null) {
				viewParent.removeView(view);
			}
		}
	}
}
