/*
 * Each constructor runs the superclass setup first and then fixPopupWindow, so the listener being
 * replaced is the one the superclass just created. On API 14 and above, fixPopupWindow changes
 * nothing and the window behaves as a plain PopupWindow.
 */
package com.evrovan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * 在API 14以下，替换PopupWindow的滚动监听，仅在anchorView仍存在时才调用原监听。
 */
public class HealthPopupWindow extends PopupWindow {

	public HealthPopupWindow(Context context) {
		super(context);
		fixPopupWindow(this);
	}

	public HealthPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		fixPopupWindow(this);
	}

	public HealthPopupWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fixPopupWindow(this);
	}

	/**
	 * This superclass constructor is not present on every API level, so lint's API check is
	 * suppressed here.
	 */
	@SuppressLint("NewApi")
	public HealthPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		fixPopupWindow(this);
	}

	public HealthPopupWindow() {
		super();
		fixPopupWindow(this);
	}

	public HealthPopupWindow(View contentView) {
		super(contentView);
		fixPopupWindow(this);
	}

	public HealthPopupWindow(int width, int height) {
		super(width, height);
		fixPopupWindow(this);
	}

	public HealthPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		fixPopupWindow(this);
	}

	public HealthPopupWindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		fixPopupWindow(this);
	}

	private void fixPopupWindow(final PopupWindow window) {
		if (Build.VERSION.SDK_INT < 14) {
			try {
				final Field anchorField = PopupWindow.class.getDeclaredField("mAnchor");
				anchorField.setAccessible(true);
				Field onScrollChangedListenerField = PopupWindow.class
						.getDeclaredField("mOnScrollChangedListener");
				onScrollChangedListenerField.setAccessible(true);
				// The original listener is captured once, at construction; the wrapper keeps
				// calling that same instance afterwards.
				final OnScrollChangedListener originalListener = (OnScrollChangedListener) onScrollChangedListenerField
						.get(window);

				OnScrollChangedListener changedListener = new OnScrollChangedListener() {

					@Override
					public void onScrollChanged() {
						try {
							// The anchor field is read on every scroll rather than once, so the
							// check sees its current state; a null reference or a collected view
							// skips the original listener.
							WeakReference<View> mAnchor = (WeakReference<View>) anchorField
									.get(window);
							if (mAnchor != null && mAnchor.get() != null) {
								originalListener.onScrollChanged();
							}
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				};

				// The swap is the last step, so any earlier reflection failure leaves the original
				// listener untouched.
				onScrollChangedListenerField.set(window, changedListener);

			} catch (Exception e) {
				// Any reflection error, such as a missing field, is only printed; the window is
				// still usable.
				e.printStackTrace();
			}
		}
	}
}
