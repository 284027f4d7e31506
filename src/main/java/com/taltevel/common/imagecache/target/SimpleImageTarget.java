/*
 * Holds a drawable with a width and height that its caller sets, and no view behind it. Size reads
 * zero until the setters run. It never reports itself as released, so nothing frees it on its own.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

public class SimpleImageTarget implements ImageTarget {

	private int width;
	private int height;
	private Drawable drawable;

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	@Nullable
	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public int getHeight2() {
		return height;
	}

	@Override
	public int getWidth2() {
		return width;
	}

	@Override
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public boolean isReleased() {
		return false;
	}
}
