/*
 * Turns a drawable into another drawable that carries a visual effect.
 */
package com.taltevel.common.imagecache.effect;

import android.graphics.drawable.Drawable;

/**
 * 图片效果
 */
public interface ImageEffect {

	public Drawable apply(Drawable drawable);
}
