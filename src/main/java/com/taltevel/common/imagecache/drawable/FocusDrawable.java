/*
 * A ScalingDrawable whose crop position comes from a settable focus point instead of the fixed
 * center; it starts at (0.5, 0.5), which is centered.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * 带焦点的缩放：裁剪时尽量保留焦点 (x, y 都在 0..1) 所在的部分
 */
public class FocusDrawable extends ScalingDrawable {

    private final PointF focusPoint = new PointF(0.5f, 0.5f);

    public FocusDrawable(@NonNull Drawable wrapped, ScaleType scaleType) {
        super(wrapped, scaleType);
    }

    public void setFocusPoint(PointF point) {
        focusPoint.set(point);
        // Recompute the wrapped bounds now; otherwise the new focus would wait for the next bounds
        // change.
        updateDrawBounds(getBounds());
        invalidateSelf();
    }

    @Override
    protected float getFocusX() {
        return focusPoint.x;
    }

    @Override
    protected float getFocusY() {
        return focusPoint.y;
    }
}
