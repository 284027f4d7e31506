/*
 * Base for ListView adapters that keep one view holder per row view. getView asks the subclass's
 * onCreateViewHolder for a holder only when no recycled view is handed in, and stores it as that
 * view's tag. When a view is reused, getView reads the holder back from the tag. Every row, new or
 * reused, is then bound by the holder with its position.
 */
package com.evrovan.health.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A BaseAdapter over a list. Rows come from onCreateViewHolder (one holder per recycled view,
 * kept as its tag) and are bound through the holder's onBindViewHolder. A null list shows no rows.
 */
public abstract class EasyListAdapter<T> extends BaseAdapter {

    private Context mContext;
    private List<T> mList;

    public EasyListAdapter(Context context) {
        this(context, null);
    }

    public EasyListAdapter(Context context, List<T> list) {
        mContext = context;
        mList = list;
    }

    public Context getContext() {
        return mContext;
    }

    public List<T> getList() {
        return mList;
    }

    public void setList(List<T> list) {
        mList = list;
        // Without this, the ListView keeps its old count and rows until something else refreshes
        // it.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow places in the list, not the items
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder;
        if (convertView == null) {
            // The view type is passed on so a subclass can build a different holder per type.
            holder = onCreateViewHolder(mContext, parent, getItemViewType(position));
            convertView = holder.getConvertView();
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }
        holder.onBindViewHolder(position);
        return convertView;
    }

    protected abstract BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType);
}
