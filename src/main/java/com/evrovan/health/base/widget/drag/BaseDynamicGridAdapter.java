package com.evrovan.health.base.widget.drag;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a DynamicGridView. It holds its own copy of the list, which a drag reorders;
 * subclasses supply getView.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Object> mItems;
    private int mColumnCount;

    public BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mContext = context;
        mItems = new ArrayList<Object>(items);
        mColumnCount = columnCount;
    }

    public Context getContext() {
        return mContext;
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    /**
     * The adapter's own ArrayList, in the current order.
     */
    @SuppressWarnings("rawtypes")
    public List getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void remove(Object item) {
        mItems.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Moves the item at from to to, shifting the items between.
     */
    public void reorder(int from, int to) {
        mItems.add(to, mItems.remove(from));
        notifyDataSetChanged();
    }
}
