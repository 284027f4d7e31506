/*
 * Reads a target's size and released state from a view that is held only weakly, so the target
 * doesn't keep the view alive. Once the view is collected, width and height read zero and
 * isReleased turns true. Subclasses supply the drawable handling.
 */
package com.taltevel.common.imagecache.target;

import android.support.annotation.Nullable;
import android.view.View;

import java.lang.ref.WeakReference;

public abstract class ViewImageTarget<T extends View> implements ImageTarget {

	WeakReference<T> viewRef;

	public ViewImageTarget(T view) {
		viewRef = new WeakReference<T>(view);
	}

	@Override
	public int getHeight2() {
		return viewRef.get() != null ? viewRef.get().getHeight() : 0;
	}

	@Override
	public int getWidth2() {
		return viewRef.get() != null ? viewRef.get().getWidth() : 0;
	}

	@Override
	public boolean isReleased() {
		return viewRef.get() == null;
	}

	@Nullable
	public View getView() {
		return viewRef.get();
	}
}
