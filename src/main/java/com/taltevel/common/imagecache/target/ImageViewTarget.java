/*
 * Adapts an ImageView to the target calls, reaching it only through the viewRef kept by
 * ViewImageTarget and checking for null on each call.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

/**
 * 以 ImageView 为目标；view 被回收后取到 null，设置不再生效
 */
public class ImageViewTarget extends ViewImageTarget<ImageView> {

	public ImageViewTarget(ImageView view) {
		super(view);
	}

	@Override
	@Nullable
	public Drawable getDrawable() {
		ImageView view = viewRef.get();
		return view != null ? view.getDrawable() : null;
	}

	@Override
	public void setDrawable(Drawable drawable) {
		ImageView view = viewRef.get();
		if (view != null) {
			view.setImageDrawable(drawable);
		}
	}

	/**
	 * 焦点缩放的 Drawable 自己负责缩放，view 只需把整个区域交给它
	 */
	public void prepareForTransform() {
		ImageView view = viewRef.get();
		if (view != null) {
			// Changes the view itself, so it stays FIT_XY for later images too.
			view.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
}
