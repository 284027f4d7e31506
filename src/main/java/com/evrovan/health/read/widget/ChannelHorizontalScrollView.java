/*
 * Shows a horizontally scrolling strip of channel names, one inflated item per entry of the
 * channel list, and keeps one item highlighted. Callers set the list with setChannelList and then
 * call notifyDataSetChanaged to rebuild the item views. mChannelViewList holds those views at the
 * same indices as mChannelList, and every lookup by index relies on that. Selecting a channel, by
 * tap or by setFocus, matches item tags against the channel name, restyles every item, updates
 * each entity's pinned and new-tip state, and then scrolls the chosen item into view. If the item
 * has not been laid out yet, the scroll is retried through the handler, and a pending retry is
 * carried across detach and reattach.
 */
package com.evrovan.health.read.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrovan.health.R;
import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.SHorizontalScrollView;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.SLinearLayout;
import com.evrovan.widget.SRelativeLayout;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.CollectionUtils;
import com.taltevel.common.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelHorizontalScrollView extends SRelativeLayout {
    /**
     * Handler message that retries scrollToPosition, with the item index carried in arg1.
     */
    private static final int MSG_ID_SCROLL_TO_POS = 1;
    private final Context mContext;
    private SHorizontalScrollView mScrollView;
    private SLinearLayout mContainer;
    private List<ChannelEntity> mChannelList;
    /**
     * Item views built by notifyDataSetChanaged, at the same indices as mChannelList; each view's
     * tag is its channel name.
     */
    private final List<View> mChannelViewList;
    private ItemClickListener mItemClickListener;
    /**
     * Text size in sp for the selected item, converted from a pixel dimension by
     * DensityUtils.px2sp; mMidSize is the size used for every other item.
     */
    private float mLittleBigSize = 0;
    private float mMidSize = 0;

    /**
     * Index of the item last matched by setFocus; it is reported to the click listener and used as
     * the scroll target.
     */
    private int mCurrentPosition;

    /** Index of a scroll retry dropped on detach, or -1 when none; retried on attach. */
    private int mPendingScrollIndex = -1;

    /**
     * Created with no looper argument, so it runs on the thread that constructs the view; only the
     * scroll retry message is handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_SCROLL_TO_POS:
                    scrollToPosition(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    public ChannelHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        mChannelList = new ArrayList<>();
        mChannelViewList = new ArrayList<>();
        mLittleBigSize = DensityUtils.px2sp((int) getResources()
                .getDimension(R.dimen.font32_720_sp));
        mMidSize = DensityUtils.px2sp((int) getResources()
                .getDimension(R.dimen.font28_720_sp));

        inflate(mContext, R.layout.view_read_channel_horizontal_scrollview, this);
        initView();
    }

    private void initView() {
        mScrollView = (SHorizontalScrollView) findViewById(R.id.widget_hs_channels);
        if (mScrollView != null) {
            mContainer = (SLinearLayout) mScrollView.findViewById(R.id
                    .ll_read_channel_hs);
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    /**
     * Stores the list by reference without touching the views; notifyDataSetChanaged must follow
     * for the strip to show it.
     */
    public void setChannelList(List<ChannelEntity> channelList) {
        mChannelList = channelList;
    }

    public List<ChannelEntity> getChannelList() {
        return mChannelList;
    }

    /**
     * 更新某个频道的subId跟频道名称
     *
     * @param channel
     */
    public void updateChannelSubIdAndName(ChannelEntity channel) {
        if (channel == null || mChannelList == null) {
            return;
        }
        // Finds the entry by channel id and updates the view at the same index. The view tag is
        // renamed too, so later setFocus calls by the new name still match.
        int count = mChannelList.size();
        for (int i = 0; i < count; i++) {
            ChannelEntity tem = mChannelList.get(i);
            if (tem.getChannelId() == channel.getChannelId()) {
                tem.setSubId(channel.getSubId());
                tem.setName(channel.getName());
                View v = mChannelViewList.get(i);
                v.setTag(channel.getName());
                ((STextView) v.findViewById(R.id.tv_read_channel_item_name)).setText(channel.getName());
                break;
            }
        }
    }

    /**
     * A null or empty list only logs an error and leaves the old views in place; otherwise all
     * item views are discarded and rebuilt in list order.
     */
    public void notifyDataSetChanaged() {
        SogouLog.debug("notifyDataSetChanaged.");
        if (mChannelList != null && mChannelList.size() > 0) {
            mContainer.removeAllViews();
            mChannelViewList.clear();
            for (int i = 0; i < mChannelList.size(); i++) {
                final View channelView = inflate(mContext, R.layout
                        .view_read_channel_item, null);
                final STextView nameView = (STextView) channelView
                        .findViewById(R.id.tv_read_channel_item_name);
                SImageView iv_channel_tips = (SImageView) channelView
                        .findViewById(R.id.iv_read_channel_item_tips);
                nameView.setText(mChannelList.get(i).getName());
                channelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting by tag first updates mCurrentPosition, so the listener
                        // receives the index that setFocus matched.
                        setFocus((String) v.getTag());
                        if (mItemClickListener != null) {
                            mItemClickListener.onItemClick(channelView, mCurrentPosition);
                        }
                    }
                });
                // A sort order of 1 marks a new channel and shows its tip icon.
                if (mChannelList.get(i).getSortOrder() == 1) {
                    iv_channel_tips.setVisibility(View.VISIBLE);
                } else {
                    iv_channel_tips.setVisibility(View.INVISIBLE);
                }
                channelView.setTag(mChannelList.get(i).getName());
                mContainer.addView(channelView);
                mChannelViewList.add(channelView);
            }
        } else {
            SogouLog.error("频道数据为空");
        }
    }

    /**
     * 根据给定的频道位置设置选中的频道并滚动使其可见
     *
     * @param position
     */
    public void setFocus(int position) {
        setFocus(position, true);
    }

    /**
     * Turns the index into the channel's name and defers to the name-based overload; negative
     * indexes and an empty list are ignored.
     */
    public void setFocus(int position, boolean needScroll) {
        SogouLog.debug("setFocus postion : " + position);
        if (position < 0 || CollectionUtils.isEmpty(mChannelList)) {
            return;
        }

        ChannelEntity channelEntity = mChannelList.get(position);
        if (channelEntity != null) {
            setFocus(channelEntity.getName(), needScroll);
        }
    }

    /**
     * 根据给定的频道名称设置选中的频道并滚动使其可见
     *
     * @param currentTabName
     */
    public void setFocus(String currentTabName) {
        setFocus(currentTabName, true);
    }

    /**
     * Every item is restyled in one pass. Items whose tag equals the name get the selected color
     * and larger size, and all others get the unselected look. If several items share the name,
     * each is highlighted and mCurrentPosition ends at the last one. If none match,
     * mCurrentPosition keeps its previous value and that position is scrolled to.
     */
    public void setFocus(String currentTabName, boolean needScroll) {
        if (TextUtils.isEmpty(currentTabName)) {
            return;
        }
        if (CollectionUtils.isEmpty(mChannelList)) {
            SogouLog.error("频道数据为空");
            return;
        }
        int count = mChannelViewList.size();
        for (int i = 0; i < count; i++) {
            View channelView = mChannelViewList.get(i);
            STextView channelName = (STextView) channelView.findViewById(R.id
                    .tv_read_channel_item_name);

            String tag = (String) channelView.getTag();
            ChannelEntity channel = mChannelList.get(i);
            if (tag.equals(currentTabName)) {
                mCurrentPosition = i;
                channelName.setTextColor(getResources().getColor(R.color.text_ffffff));
                channelName.setTextSize(mLittleBigSize);

                float bigSize = getResources().getDimension(R.dimen.font36_720_sp);
                RelativeLayout.LayoutParams imgParams = new RelativeLayout
                        .LayoutParams(channelName.getText().length() * (int) bigSize,
                        DensityUtils.dp2px(5.0f));
                imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                imgParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.tv_read_channel_item_name);
                imgParams.leftMargin = DensityUtils.dp2px(5.0f);

                SImageView iv_channel_tips = (SImageView) channelView.findViewById(R
                        .id.iv_read_channel_item_tips);
                // The selected item's tip icon is hidden whatever its sort order.
                iv_channel_tips.setVisibility(View.INVISIBLE);
                //如果该栏目是标记是新栏目，则可以置为旧栏目
                if (channel.getSortOrder() == 1) {
                    channel.setSortOrder(2);
                    // Because sort order is now 2, a later rebuild from the same entity shows no
                    // tip for this channel.
                    ChannelDao.updateShowTips(channel);
                }
                // The pinned flag follows the selection: true for matching items, false for the
                // rest.
                channel.setPinned(true);
            } else {
                channelName.setTextColor(getResources().getColor(R.color.text_d7f8e7));
                channelName.setTextSize(mMidSize);
                channel.setPinned(false);
            }
        }
        if (needScroll) {
            scrollToPosition(mCurrentPosition);
        }
    }

    /**
     * Indexes at or beyond the item count are ignored.
     */
    private void scrollToPosition(int index) {
        SogouLog.debug("index : " + index);
        if (index < mChannelViewList.size()) {
            int[] location = new int[2];
            View targetView = mChannelViewList.get(index);
            targetView.getLocationInWindow(location);
            int targetViewWidth = targetView.getWidth();
            int targetViewPosX = location[0];
            SogouLog.debug("targetViewWidth : " + targetViewWidth);
            SogouLog.debug("targetViewPosX : " + targetViewPosX);
            // Older retries are removed first, so at most one is pending and the latest requested
            // index wins.
            mHandler.removeMessages(MSG_ID_SCROLL_TO_POS);
            // The retry repeats every 50 ms for as long as the width stays 0.
            if (targetViewWidth == 0) {
                // 尚未完成布局，稍后重试
                Message scrollMsg = new Message();
                scrollMsg.what = MSG_ID_SCROLL_TO_POS;
                scrollMsg.arg1 = index;
                mHandler.sendMessageDelayed(scrollMsg, 50);
            } else {
                scrollToTargetView(targetViewWidth, targetViewPosX);
            }
        }
    }

    /**
     * Scrolls only as far as needed. If the item's right edge passes the scroll view's right, it
     * scrolls by the overflow: left 600, width 120 and maxRight 680 give dx 40. If the left edge
     * is negative, it scrolls by that value, so -30 moves back 30 px. An item already inside is
     * left alone.
     */
    private void scrollToTargetView(int width, int left) {
        int right = left + width;
        int maxRight = mScrollView.getRight();
        SogouLog.debug("left : " + left);
        SogouLog.debug("right : " + right);
        SogouLog.debug("maxRight : " + maxRight);
        if (right > maxRight) {
            int dx = right - maxRight;
            SogouLog.debug("dx1 : " + dx);
            mScrollView.smoothScrollBy(dx, 0);
        } else {
            if (left < 0) {
                SogouLog.debug("dx2 : " + left);
                mScrollView.smoothScrollBy(left, 0);
            }
        }
    }


    /**
     * Receives the tapped item view and the index that setFocus matched for it.
     */
    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes a scroll retry that was pending when the view detached.
        if (mPendingScrollIndex >= 0) {
            int index = mPendingScrollIndex;
            mPendingScrollIndex = -1;
            scrollToPosition(index);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending retry is removed so it cannot run while detached, and the selected position is
        // stored so onAttachedToWindow can replay it.
        if (mHandler.hasMessages(MSG_ID_SCROLL_TO_POS)) {
            mPendingScrollIndex = mCurrentPosition;
            mHandler.removeMessages(MSG_ID_SCROLL_TO_POS);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
