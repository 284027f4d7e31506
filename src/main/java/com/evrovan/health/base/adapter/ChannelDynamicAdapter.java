/*
 * A grid adapter that renders each ChannelEntity as a cell whose text, tip icon, close icon,
 * background and text colour depend on the item's flags and on the shared ChannelView.isEdit mode.
 * getView reuses or inflates a row with an ItemHolder, tells an optional AdapterItemListener that
 * the row is bound, and then styles it. Hot items get a fixed blank look. Other items go through
 * three helpers, and a pinned colour override follows them.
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
import com.evrovan.widget.SImageView;
import com.evrovan.widget.SLinearLayout;
import com.evrovan.widget.SRelativeLayout;
import com.evrovan.widget.STextView;

import java.util.List;

/**
 * 用来实现显示和编辑页面的item的样式
 */
public class ChannelDynamicAdapter extends BaseDynamicGridAdapter {

    private Context mContext;

    public ChannelDynamicAdapter(Context context, List<?> list, int colunms) {
        super(context, list, colunms);
        mContext = context;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelEntity item = (ChannelEntity) getItem(position);

        // Standard holder reuse: a new row is inflated and its four children are stored in the
        // tag, and a recycled row reads them back from its tag.
        ItemHolder holder = null;
        if (convertView == null) {
            // The row is inflated with a null parent, so layout params from the grid are not
            // applied at inflate time.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_read_channel, null);
            holder = new ItemHolder();
            holder.rootLayout = (SRelativeLayout) convertView.findViewById(R.id.rl_read_channel_item_layout);
            holder.moreText = (STextView) convertView.findViewById(R.id.tv_read_channel_item_more);
            holder.tipsImage = (SImageView) convertView.findViewById(R.id.iv_read_channel_item_tips);
            holder.closeImage = (SLinearLayout) convertView.findViewById(R.id.ll_read_channel_item_close);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // The listener runs before styling, so any changes it makes to the row can be overwritten
        // by the styling below.
        if (mAdapterItemListListener != null) {
            mAdapterItemListListener.onItemBound(position, convertView);
        }

        // A hot item shows no name. Its tip is GONE, so it takes no space, while the close icon is
        // INVISIBLE, so it keeps its space.
        if (item.isHot()) {
            holder.moreText.setText("");
            holder.tipsImage.setVisibility(View.GONE);
            holder.rootLayout.setBackgroundResource(R.drawable.read_channel_edit_bg);
            holder.closeImage.setVisibility(View.INVISIBLE);
        } else {
            holder.moreText.setText(item.getName());
            checkIfShowTips(holder, item);
            checkIfShowCloseImage(item, holder, position);
            separateShowIfIsDragEnableBackground(item, holder);
            // This runs after separateShowIfIsDragEnableBackground has set the text colour, so for
            // pinned items this colour replaces the editable/non-editable colour.
            if (item.isPinned())
                holder.moreText.setTextColor(mContext.getResources().getColor(R.color.text_34c751));
        }

        return convertView;
    }

    private void checkIfShowTips(ItemHolder holder, ChannelEntity entity) {
        // The tip shows only outside edit mode and only for an item whose sort order is exactly 1;
        // for example, order 1 with isEdit false gives VISIBLE, and order 2 gives INVISIBLE.
        if (ChannelView.isEdit || entity.getSortOrder() != 1) {
            holder.tipsImage.setVisibility(View.INVISIBLE);
        } else {
            holder.tipsImage.setVisibility(View.VISIBLE);
        }
    }

    private void separateShowIfIsDragEnableBackground(ChannelEntity item, ItemHolder holder) {
        // The static isEdit flag is read on every bind, so a mode change shows only on rows that
        // are bound again afterwards.
        if (ChannelView.isEdit) {
            if (!item.isEditable()) {
                // 当是编辑的时候 如果不可以拖拽,背景 置灰
                holder.rootLayout.setBackgroundResource(R.drawable.read_channel_no_drag_bg_selecter);
                holder.moreText.setTextColor(mContext.getResources().getColor(R.color.text_666666));
            } else if (item.isEditable()) {
                // 否则 显示 可拖拽背景
                holder.moreText.setTextColor(mContext.getResources().getColor(R.color.text_333333));
                holder.rootLayout.setBackgroundResource(R.drawable.read_channel_bg_draging_selecter);
            }
        } else {
            // Outside edit mode every item gets the same background, and only the text colour
            // tells editable items from non-editable ones.
            if (!item.isEditable()) {
                holder.moreText.setTextColor(mContext.getResources().getColor(R.color.text_666666));
            } else if (item.isEditable()) {
                holder.moreText.setTextColor(mContext.getResources().getColor(R.color.text_333333));
            }
            holder.rootLayout.setBackgroundResource(R.drawable.read_channel_bg_selecter);
        }
    }

    private void checkIfShowCloseImage(ChannelEntity item, ItemHolder holder, final int position) {
        // The closing visibility is decided by the branches below: visible only when edit mode is
        // on and the item is editable, and INVISIBLE in every other case.
        holder.closeImage.setVisibility(View.VISIBLE);
        if (ChannelView.isEdit) {
            if (item.isEditable()) {
                holder.closeImage.setVisibility(View.VISIBLE);
            } else {
                holder.closeImage.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.closeImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Row children cached per convert view through setTag/getTag.
     */
    private class ItemHolder {
        SRelativeLayout rootLayout;
        STextView moreText;
        SImageView tipsImage;
        SLinearLayout closeImage;
    }

    /**
     * Optional hook; when it is null, getView skips the notification.
     */
    private AdapterItemListener mAdapterItemListListener;

    public AdapterItemListener getAdapterItemListListener() {
        return mAdapterItemListListener;
    }

    public void setAdapterItemListListener(AdapterItemListener adapterItemListListener) {
        this.mAdapterItemListListener = adapterItemListListener;
    }

    public interface AdapterItemListener {
        /**
         * Called from getView with the adapter position and the row view, each time a row is
         * bound, whether it is new or recycled.
         */
        void onItemBound(int position, View view);
    }
}
