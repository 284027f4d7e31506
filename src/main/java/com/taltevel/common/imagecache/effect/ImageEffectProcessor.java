/*
 * Wraps bitmap and color drawables in effect drawables and copies its enabled flag, scale, and
 * color with alpha into them. apply picks the wrapper by the drawable's concrete type. A
 * BitmapDrawable gets resources from the ImageCacheManager singleton. A ColorDrawable is wrapped
 * only on Honeycomb or later. Any other drawable, or a ColorDrawable on older platforms, comes
 * back unchanged.
 */
package com.taltevel.common.imagecache.effect;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.taltevel.common.imagecache.ImageCacheManager;
import com.taltevel.common.imagecache.drawable.BitmapEffectDrawable;
import com.taltevel.common.imagecache.drawable.ColorEffectDrawable;
import com.taltevel.common.imagecache.drawable.DrawableEffectConfig;

/**
 * 基础效果处理
 */
public class ImageEffectProcessor implements ImageEffect {

	// 启用
	private boolean enabled;
	private float scale;
	private int color;
	private float alpha;

	public ImageEffectProcessor(boolean enabled, float scale, int color, float alpha) {
		this.enabled = enabled;
		this.scale = scale;
		this.color = color;
		this.alpha = alpha;
	}

	@Override
	public Drawable apply(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapEffectDrawable bitmapEffect = BitmapEffectDrawable.fromBitmapDrawable(
				ImageCacheManager.getInstance().getResources(), (BitmapDrawable) drawable);
			applyConfig(bitmapEffect);
			drawable = bitmapEffect;
		} else if (drawable instanceof ColorDrawable) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ColorEffectDrawable colorEffect = ColorEffectDrawable
					.fromColorDrawable((ColorDrawable) drawable);
				applyConfig(colorEffect);
				drawable = colorEffect;
			}
		}

		return drawable;
	}

	/**
	 * Both wrapper types share this config interface, so one method sets the same three settings
	 * on either.
	 */
	private void applyConfig(DrawableEffectConfig config) {
		config.setEnabled(enabled);
		config.setScale(scale);
		config.setColor(color, alpha);
	}
}
