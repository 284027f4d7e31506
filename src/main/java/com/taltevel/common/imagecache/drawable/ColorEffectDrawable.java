/*
 * Fills with the source ColorDrawable's color and, when enabled, paints an overlay color on top
 * through the shared EffectColor helper.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

/**
 * 同色的 ColorDrawable，启用时再覆盖一层颜色（纯色放大不变，scale 不起作用）
 */
public class ColorEffectDrawable extends ColorDrawable implements DrawableEffectConfig {

    private boolean enabled;
    private int color;
    private float alpha;

    public static ColorEffectDrawable fromColorDrawable(ColorDrawable drawable) {
        // Copies only the color, so later changes to the source drawable do not reach this one.
        return new ColorEffectDrawable(drawable.getColor());
    }

    private ColorEffectDrawable(int baseColor) {
        super(baseColor);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidateSelf();
    }

    @Override
    public void setScale(float scale) {
    }

    @Override
    public void setColor(int color, float alpha) {
        this.color = color;
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Base color first, overlay after, so the overlay's alpha blends over it.
        super.draw(canvas);
        if (enabled) {
            BitmapEffectDrawable.EffectColor.draw(canvas, getBounds(), color, alpha);
        }
    }
}
