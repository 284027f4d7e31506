/*
 * A grid adapter for the intro grid that shows each ChannelEntity as a single text cell holding
 * the item's name. getView inflates a row with an IntroHolder or reuses one, then sets the text;
 * no mode, flag or colour logic runs during binding. A styling helper that follows the edit-mode
 * rules of the main channel adapter is declared here, applied to the text view itself.
 */
package com.evrovan.health.base.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.health.R;
import com.evrovan.health.base.widget.ChannelView;
import com.evrovan.health.base.widget.drag.BaseDynamicGridAdapter;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.widget.STextView;

import java.util.List;

/**
 * 用来实现显示和编辑页面的item的样式
 */
public class ChannelDynamicIntroAdapter extends BaseDynamicGridAdapter {

    private Context mContext;

    public ChannelDynamicIntroAdapter(Context context, List<?> list, int colunms) {
        super(context, list, colunms);
        mContext = context;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelEntity item = (ChannelEntity) getItem(position);
        
        // Holder reuse: a new row stores its text view in the tag, and a recycled row reads it
        // back.
        IntroHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_read_channel_intro, null);
            holder = new IntroHolder();
            holder.moreText = (STextView) convertView.findViewById(R.id.tv_read_channel_item_more);
            convertView.setTag(holder);
        } else {
            holder = (IntroHolder) convertView.getTag();
        }

        // Only the name is set on each bind, so whatever else a recycled row carries stays as the
        // layout or earlier code left it.
        holder.moreText.setText(item.getName());
        return convertView;
    }

    /**
     * The same rules as in the main channel adapter, but here the background is set on the text
     * view, because this layout holds only that child. In edit mode, non-editable items get the
     * grey no-drag background, and editable items get the dragging background. Outside edit mode,
     * all items share the plain background.
     */
    private void separateShowIfIsDragEnableBackground(ChannelEntity item, IntroHolder holder) {
        if (ChannelView.isEdit) {
            if (!item.isEditable()) {
                // 当是编辑的时候 如果不可以拖拽,背景 置灰
                holder.moreText.setBackgroundResource(R.drawable.read_channel_no_drag_bg_selecter);
                holder.moreText.setTextColor(mContext.getResources().getColor(R.color.text_666666));
            } else if (item.isEditable()) {
                // 否则 显示 可拖拽背景
                holder.moreText.setTextColor(mContext.getResources().getColor(R.color.text_333333));
                holder.moreText.setBackgroundResource(R.drawable.read_channel_bg_draging_selecter);
            }
        } else {
            if (!item.isEditable()) {
                holder.moreText.setTextColor(mContext.getResources().getColor(R.color.text_666666));
            } else if (item.isEditable()) {
                holder.moreText.setTextColor(mContext.getResources().getColor(R.color.text_333333));
            }
            holder.moreText.setBackgroundResource(R.drawable.read_channel_bg_selecter);
        }
    }

    private class IntroHolder {
        STextView moreText;
    }

    private AdapterItemListener mAdapterItemListListener;

    public AdapterItemListener getAdapterItemListListener() {
        return mAdapterItemListListener;
    }

    public void setAdapterItemListListener(AdapterItemListener adapterItemListListener) {
        this.mAdapterItemListListener = adapterItemListListener;
    }

    /**
     * Declares no methods, so a listener set through this type receives no callbacks from this
     * adapter.
     */
    public interface AdapterItemListener {

    }
}
