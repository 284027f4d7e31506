/*
 * A base view holder for one inflated layout: it caches child views by id and offers null-tolerant
 * setters that target children by id. The constructor inflates the row, and get looks each id up
 * once and then reuses it. The typed setters depend on get's cast, so each id must belong to a
 * view of the type the setter expects. Subclasses fill the row in onBindViewHolder.
 */
package com.evrovan.health.base.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrovan.health.base.widget.MutilLineTextView;
import com.evrovan.widget.STextView;

public abstract class BaseViewHolder {

	/**
	 * Only context passed to LayoutInflater and to getResources; the holder keeps it for its whole
	 * life.
	 */
	private Context mContext;
	/**
	 * Cache from view id to the child view, filled lazily by get.
	 */
	private SparseArray<View> mViewHolder;
	private View mConvertView;

	public Context getContext() {
		return mContext;
	}
	
	public Resources getResources() {
		return mContext.getResources();
	}

	public View getConvertView() {
		return mConvertView;
	}

	public BaseViewHolder(Context context, ViewGroup parent, int layoutId) {
		mContext = context;
		// With attachToRoot false, parent supplies only layout params. The row is not added to
		// parent here, so the caller must attach getConvertView itself.
		mConvertView = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
		mViewHolder = new SparseArray<View>();
	}
	
	@SuppressWarnings("unchecked")
	public <E extends View> E get(int viewId) {
		// A found view is stored and returned on later calls without searching again. A missing id
		// stores null, so the next call searches the tree once more.
		View view = mViewHolder.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViewHolder.put(viewId, view);
		}
		// The unchecked cast takes the type of the caller's variable. If the id names a view of
		// another type, the ClassCastException is thrown where the result is assigned, as in the
		// setters below.
		return (E) view;
	}
	
	public void setTag(int viewId, Object obj) {
		View view = get(viewId);
		if (view != null) {
			view.setTag(obj);
		}
	}
	
	public void setText(int viewId, CharSequence text) {
		// The view with this id must be an STextView (or a subclass); otherwise the cast throws.
		STextView view = get(viewId);
		if (view != null) {
			view.setText(text);
		}
	}

	public void setTextColor(int viewId, int color) {
		STextView view = get(viewId);
		if (view != null) {
			view.setTextColor(color);
		}
	}

	public void setMultiLineText(int viewId, String text) {
		// The view with this id must be a MutilLineTextView.
		MutilLineTextView view = get(viewId);
		if (view != null) {
			view.setText(text);
		}
	}

	public void setMultiLineTextColor(int viewId, int color) {
		MutilLineTextView view = get(viewId);
		if (view != null) {
			view.setTextColor(color);
		}
	}
	
	public void setBackgroundResource(int viewId, int resid) {
		View view = get(viewId);
		// The id must resolve in this layout; a missing id throws NullPointerException here.
		view.setBackgroundResource(resid);
	}
	
	public void setImageDrawable(int viewId, Drawable drawable) {
		ImageView view = get(viewId);
		if (view != null) {
			view.setImageDrawable(drawable);
		}
	}
	
	public void setImageResource(int viewId, int resid) {
		ImageView view = get(viewId);
		if (view != null) {
			view.setImageResource(resid);
		}
	}
	
	public void setOnClickListener(int viewId, View.OnClickListener listener) {
		View view = get(viewId);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		// Sets the listener on the whole row rather than on a child.
		mConvertView.setOnClickListener(listener);
	}

	public void setVisibility(int viewId, int visibility) {
		View view = get(viewId);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	abstract public void onBindViewHolder(int index);

}
