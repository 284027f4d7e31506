/*
 * Computes where the wrapped drawable goes whenever the bounds change and stores it in drawBounds,
 * which may extend past the bounds. Draw then clips to the real bounds so only the visible part
 * shows.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * 按 ScaleType 把被包装的 Drawable 画进自己的边界。FIT_XY 拉伸铺满；CENTER_CROP 等比放大到
 * 铺满边界，超出部分裁掉，保留的位置由 getFocusX/getFocusY（0..1）决定，默认居中。
 */
public class ScalingDrawable extends ForwardingDrawable {

    public enum ScaleType {
        FIT_XY,
        CENTER_CROP
    }

    private final ScaleType scaleType;
    private final Rect drawBounds = new Rect();

    public ScalingDrawable(@NonNull Drawable wrapped, ScaleType scaleType) {
        super(wrapped);
        this.scaleType = scaleType;
    }

    protected float getFocusX() {
        return 0.5f;
    }

    protected float getFocusY() {
        return 0.5f;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        updateDrawBounds(bounds);
    }

    protected void updateDrawBounds(Rect bounds) {
        Drawable wrapped = getWrappedDrawable();
        int dw = wrapped.getIntrinsicWidth();
        int dh = wrapped.getIntrinsicHeight();
        // Without a usable intrinsic size or non-empty bounds there is nothing to fit, so the
        // wrapped drawable simply fills the bounds.
        if (scaleType == ScaleType.FIT_XY || dw <= 0 || dh <= 0
                || bounds.width() <= 0 || bounds.height() <= 0) {
            drawBounds.set(bounds);
        } else {
            float scale = Math.max((float) bounds.width() / dw, (float) bounds.height() / dh);
            int sw = Math.round(dw * scale);
            int sh = Math.round(dh * scale);
            // Example: a 100x50 image in 200x200 bounds at (0,0) scales by max(2, 4) = 4 to
            // 400x200. The 200 px of excess width times focus 0.5 moves left to -100, and top
            // stays 0.
            int left = bounds.left - Math.round((sw - bounds.width()) * getFocusX());
            int top = bounds.top - Math.round((sh - bounds.height()) * getFocusY());
            drawBounds.set(left, top, left + sw, top + sh);
        }
        wrapped.setBounds(drawBounds);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipRect(getBounds());
        getWrappedDrawable().draw(canvas);
        canvas.restoreToCount(save);
    }
}
