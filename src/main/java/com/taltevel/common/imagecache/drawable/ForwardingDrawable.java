/*
 * Holds one wrapped drawable for its lifetime and acts as its callback. A chain of wrappers
 * therefore passes redraws up to whatever hosts the outermost one. Subclasses such as
 * ScalingDrawable override onBoundsChange and draw to place the wrapped drawable differently.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * 把绘制、边界、透明度和尺寸都转给被包装的 Drawable；被包装者的重绘请求也转给自己的 callback。
 */
public class ForwardingDrawable extends Drawable implements Drawable.Callback {

    private final Drawable wrapped;

    public ForwardingDrawable(@NonNull Drawable wrapped) {
        this.wrapped = wrapped;
        // Registering as callback replaces any callback the wrapped drawable had, since a Drawable
        // holds only one.
        wrapped.setCallback(this);
    }

    public Drawable getWrappedDrawable() {
        return wrapped;
    }

    @Override
    public void draw(Canvas canvas) {
        wrapped.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        wrapped.setBounds(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        wrapped.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        wrapped.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return wrapped.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped.getIntrinsicHeight();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        wrapped.setVisible(visible, restart);
        // Sets the wrapped drawable first, then this drawable's own visibility, whose change flag
        // is returned.
        return super.setVisible(visible, restart);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // The wrapped drawable's answer decides whether this drawable redraws on a state change.
        return wrapped.setState(state);
    }

    @Override
    public boolean isStateful() {
        return wrapped.isStateful();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Any redraw of the wrapped drawable becomes a redraw of this one, reaching the host
        // through this drawable's callback.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
