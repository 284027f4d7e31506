/*
 * A view holder whose layout holds a container into which child holders' rows are added, so one
 * bind fills the parent and then every child. The constructor finds the container through
 * getContainerId. addChild and addView put rows into it, and clearChildren empties both the list
 * and the container. onBindViewHolder is final: it binds the parent first, then each child in
 * order.
 */
package com.evrovan.health.base.adapter;

import android.content.Context;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public abstract class CompositeViewHolder extends BaseViewHolder {
	
	private ViewGroup container;

	private List<BaseViewHolder> children = new LinkedList<>();
	
	public CompositeViewHolder(Context context, ViewGroup parent, int layoutId) {
		super(context, parent, layoutId);
        
        // getContainerId is called from the superclass constructor chain, before the subclass's
        // field initialisers run, so it must not read subclass instance fields.
        container = (ViewGroup) getConvertView().findViewById(getContainerId());
	}
	
	public void addChild(BaseViewHolder holder) {
		children.add(holder);
        // Children inflate with attachToRoot false, so this call is where a child's row enters the
        // view tree.
        container.addView(holder.getConvertView());
    }
	
	public void clearChildren() {
	    children.clear();
	    container.removeAllViews();
	}

    public void addView(View view) {
        // Views added this way are not in children, so they are not rebound and stay until
        // clearChildren.
        container.addView(view);
    }
	
	@Override
	public final void onBindViewHolder(int index) {
	    onBindItem(index);

		for (int i = 0; i < children.size(); i++) {
			// Each child receives its position in the children list, not the parent's index: for
			// example, three children are bound with 0, 1 and 2.
			children.get(i).onBindViewHolder(i);
		}
	}

    abstract public @IdRes int getContainerId();
    
    abstract public void onBindItem(int index);

}
