/*
 * Gestures change only two pieces of state, the zoom factor and the image's top-left offset, and
 * every path ends in updateMatrix. updateMatrix multiplies the zoom by the fit-to-view scale,
 * clamps the offset and installs the result as the image matrix. Layout changes and new drawables
 * also go through updateMatrix, and canScrollHorizontally exposes the clamped offset to a parent
 * pager.
 */
package com.taltevel.common.zoomimagegroup;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 可缩放的自下载图片：图片先等比适应视图居中显示，双指缩放（1 到 3 倍），双击在 1 倍和 2 倍之间切换，
 * 放大后单指拖动，单击当作点击。换成同样大小的图（gif 的下一帧）时保持缩放，reset 回到 1 倍。
 */
public class TouchImageView extends SelfDownloadImageView implements ZoomPageView {

	private static final float MAX_ZOOM = 3f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private Matrix mMatrix;
	/** 相对适应大小的倍数 */
	private float mZoom = 1f;
	/** 图片左上角在视图里的位置 */
	private float mTransX, mTransY;
	private int mDrawableWidth, mDrawableHeight;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		super(context);
		initZoom(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initZoom(context);
	}

	private void initZoom(Context context) {
		mMatrix = new Matrix();
		// ImageView ignores setImageMatrix unless the scale type is MATRIX.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// onDown must return true, or the detector does not report the later scroll, tap
				// and double-tap events.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above 1, even 1.1, goes back to 1; at exactly 1 it zooms to 2 around
				// the tapped point.
				zoomTo(mZoom > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous position minus the current one, so subtracting it
				// moves the image with the finger; updateMatrix then clamps the result.
				mTransX -= distanceX;
				mTransY -= distanceY;
				updateMatrix();
				return true;
			}
		});
		updateMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mMatrix == null) {
			// called from ImageView's constructor
			return;
		}
		int w = drawable != null ? drawable.getIntrinsicWidth() : 0;
		int h = drawable != null ? drawable.getIntrinsicHeight() : 0;
		// A new size resets the zoom to 1, where the fitted image is no larger than the view in
		// either direction. updateMatrix then centres the image and the old offset is discarded.
		if (w != mDrawableWidth || h != mDrawableHeight) {
			mDrawableWidth = w;
			mDrawableHeight = h;
			mZoom = 1f;
		}
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// The 0.5 px margins absorb float rounding, so an image that sits exactly at its edge does
		// not report that it can scroll.
		float fitted = fittedScale() * mZoom;
		float imageWidth = mDrawableWidth * fitted;
		if (direction > 0) {
			return mTransX + imageWidth > viewWidth() + 0.5f;
		}
		return mTransX < -0.5f;
	}

	/**
	 * 停止 gif，并回到 1 倍
	 */
	@Override
	public void reset() {
		super.reset();
		if (mMatrix != null) {
			mZoom = 1f;
			updateMatrix();
		}
	}

	private void zoomTo(float zoom, float focusX, float focusY) {
		// Example: zooming from 1 to 2 at focus 100 with mTransX 0 gives ratio 2 and mTransX = 100
		// - 100 * 2 = -100, so the point under the fingers stays in place.
		zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
		float ratio = zoom / mZoom;
		mTransX = focusX - (focusX - mTransX) * ratio;
		mTransY = focusY - (focusY - mTransY) * ratio;
		mZoom = zoom;
		updateMatrix();
	}

	private int viewWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int viewHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private float fittedScale() {
		// Returns 0 while the view has no laid-out size or no drawable, which makes updateMatrix
		// skip its work.
		if (mDrawableWidth <= 0 || mDrawableHeight <= 0 || viewWidth() <= 0 || viewHeight() <= 0) {
			return 0f;
		}
		return Math.min((float) viewWidth() / mDrawableWidth, (float) viewHeight() / mDrawableHeight);
	}

	/**
	 * 小于视图的一边居中，大于视图的一边不留空白
	 */
	private void updateMatrix() {
		float scale = fittedScale() * mZoom;
		if (scale <= 0f) {
			return;
		}
		mTransX = clamp(mTransX, mDrawableWidth * scale, viewWidth());
		mTransY = clamp(mTransY, mDrawableHeight * scale, viewHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(mTransX, mTransY);
		setImageMatrix(mMatrix);
	}

	private static float clamp(float trans, float imageSize, int viewSize) {
		if (imageSize <= viewSize) {
			// Example: with a view of 1000, an image of 600 gets offset 200, while an image of
			// 1500 has its offset limited to between -500 and 0.
			return (viewSize - imageSize) / 2;
		}
		return Math.max(viewSize - imageSize, Math.min(0f, trans));
	}
}
