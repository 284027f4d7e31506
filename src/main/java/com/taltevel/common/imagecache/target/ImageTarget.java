/*
 * Describes where a loaded drawable goes: its current drawable, its width and height, and whether
 * it has been released.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

public interface ImageTarget {

	/**
	 * 获取目标Drawable
	 */
	@Nullable
	Drawable getDrawable();

	/**
	 * 设置目标Drawable
	 */
	void setDrawable(Drawable drawable);

	int getHeight2();

	/**
	 * 获取宽
	 */
	int getWidth2();

	/**
	 * 是否已经释放
	 */
	boolean isReleased();
}
