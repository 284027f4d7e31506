/*
 * Draws the source drawable's bitmap as a new BitmapDrawable and, once enabled, zooms it about the
 * center by 1 + scale and tints it. The zoom is clipped to the bounds and restored before the
 * tint. EffectColor then paints the tint over the same bounds, and ColorEffectDrawable reuses
 * EffectColor.
 */
package com.taltevel.common.imagecache.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * 同一个 Bitmap 的 BitmapDrawable，启用时按设置放大并覆盖颜色
 */
public class BitmapEffectDrawable extends BitmapDrawable implements DrawableEffectConfig {

    private boolean enabled;
    /**
     * Extra zoom on top of 1: 0 draws at normal size, and 0.1 draws at 110%.
     */
    private float scale;
    private int color;
    /**
     * Multiplier on the color's own alpha, from 0 to 1.
     */
    private float alpha;

    public static BitmapEffectDrawable fromBitmapDrawable(Resources resources, BitmapDrawable drawable) {
        return new BitmapEffectDrawable(resources, drawable);
    }

    private BitmapEffectDrawable(Resources resources, BitmapDrawable drawable) {
        super(resources, drawable.getBitmap());
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidateSelf();
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
        invalidateSelf();
    }

    @Override
    public void setColor(int color, float alpha) {
        this.color = color;
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!enabled) {
            super.draw(canvas);
            return;
        }
        Rect bounds = getBounds();
        int save = canvas.save();
        // Clip first so the enlarged bitmap cannot spill past the bounds.
        canvas.clipRect(bounds);
        float factor = 1 + scale;
        canvas.scale(factor, factor, bounds.exactCenterX(), bounds.exactCenterY());
        super.draw(canvas);
        canvas.restoreToCount(save);
        EffectColor.draw(canvas, bounds, color, alpha);
    }

    /**
     * 覆盖色的绘制，两种效果 Drawable 共用
     */
    static class EffectColor {

        static void draw(Canvas canvas, Rect bounds, int color, float alpha) {
            // The final alpha is the color's alpha times the multiplier, so 0x80 (128) at 0.5
            // gives 64; a result of zero or less skips drawing.
            int a = Math.round(Color.alpha(color) * alpha);
            if (a <= 0) {
                return;
            }
            int save = canvas.save();
            canvas.clipRect(bounds);
            canvas.drawColor(Color.argb(a, Color.red(color), Color.green(color), Color.blue(color)));
            canvas.restoreToCount(save);
        }
    }
}
