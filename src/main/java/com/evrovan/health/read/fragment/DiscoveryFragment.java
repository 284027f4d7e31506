/*
 * Builds a discovery page of channels, grouped by group id and laid out two per row, each row item
 * with a subscribe checkbox. initDiscoveryDataFromDB reads ChannelDao through LocalAsync, stores
 * the list in ReadDataManager and draws it. It falls back to a visible network load when the cache
 * is empty, or runs a silent one when the upload flag is set. loadDiscoveryDataFromNet merges
 * server channels with local choices in onPostSuccess and redraws from the manager's cached items
 * in onSuccess. A checkbox change goes through selectChannel, which writes the DAO, updates the
 * manager and posts ChannelListUpdatedEvent. arrayDiscoveryViews holds every item view so
 * setDiscoveryViewCheck can find one by channel id when the fragment is shown again or resumed.
 */
package com.evrovan.health.read.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.BaseFragment;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.widget.LoadingView;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.group.ChapterGroup;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.DiscoveryChannelListEntity;
import com.evrovan.health.search.SearchActivity;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.CollectionUtils;
import com.taltevel.common.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 发现页面
 */
public class DiscoveryFragment extends BaseFragment{

    /**
     * Kept from initViews so createGroupView can inflate rows later, when cached or network data
     * arrives after onCreateView has returned.
     */
    private LayoutInflater mInflater;

    private LinearLayout container;

    private LoadingView mLoadingView;
    private NetErrorView mFailedView;

    /**
     * Assigned in onCreateView before initDiscoveryDataFromDB, so the network callbacks,
     * onHiddenChanged and onResume can rely on it being set.
     */
    private ReadDataManager mDataCenter;

    /**
     * Every item view built by createGroupView, each tagged with its ChannelEntity;
     * setDiscoveryViewCheck scans it in order to match a channel id.
     */
    private ArrayList<View> arrayDiscoveryViews = new ArrayList<View>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_discovery_fragment, container, false);
        // Views must be bound before the data load starts, because its callbacks touch container,
        // mLoadingView and mFailedView.
        initViews(inflater, view);

        mDataCenter = ReadDataManager.getInstance();
        initDiscoveryDataFromDB();
        return view;
    }

    private void initViews(LayoutInflater inflater, View view) {
        mInflater = inflater;

        view.findViewById(R.id.edit_search_titlebar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent("find_searchbox_click");
                SearchActivity.gotoActivity(getActivity(), UrlConfig.SearchScope.ARTICLE);
            }
        });

        container = (LinearLayout) view.findViewById(R.id.container_layout);

        mLoadingView = (LoadingView)view.findViewById(R.id.loadingview_loading);
        mFailedView = (NetErrorView) view.findViewById(R.id.failedview_loading);
        mFailedView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry from the error view is not silent, so the loading view shows again and a
                // second failure shows the error view again.
                loadDiscoveryDataFromNet(false);
            }
        });
    }

    /**
     * A null or empty list leaves the current views as they are. Groups appear in the order their
     * id is first seen, because a LinkedHashMap keeps insertion order. For example, editable
     * channels with group ids 3, 1, 3 give two groups: group 3 with two channels, then group 1.
     */
    public void updateDiscoveryView(List<ChannelEntity> data) {
        if (data != null && data.size() > 0) {

            container.removeAllViews();

            LinkedHashMap<Integer, ChapterGroup> groupMap = new LinkedHashMap<Integer, ChapterGroup>();
            for (ChannelEntity channelEntity : data) {
                if (channelEntity.isEditable()) {//不可编辑的元素不展示
                    int groupId = channelEntity.getGroupId();
                    if (groupMap.containsKey(groupId)) {
                        ChapterGroup group = groupMap.get(groupId);
                        if (group != null)
                            group.getChapters().add(channelEntity);
                    } else {
                        // The group name is taken from the first channel seen with this id; later
                        // channels of the same group do not change it.
                        ChapterGroup chapterGroup = new ChapterGroup(groupId, channelEntity.getGroupName());
                        chapterGroup.getChapters().add(channelEntity);
                        groupMap.put(groupId, chapterGroup);
                    }
                }
            }

            Iterator iterator = groupMap.keySet().iterator();
            // Cleared before the rebuild so that lookups by channel id see only the views of the
            // current layout, not detached ones from an earlier call.
            arrayDiscoveryViews.clear();
            while (iterator.hasNext()) {
                ChapterGroup group = groupMap.get(iterator.next());
                container.addView(createGroupView(mInflater, group));
            }
        }
    }

    private void selectChannel(ChannelEntity channel, boolean selected) {
        selectChannel(channel, selected, true);
    }

    /**
     * Records the analytics event and persists the change. It also sets the upload flag to false,
     * so the next cached load in onChannelsLoaded skips the silent network refresh.
     */
    private void selectChannel(ChannelEntity channel, boolean selected, boolean showToast) {
        String event;
        if (selected) {
            event = "find_keywordpage_subscribe";
        } else {
            event = "find_keywordpage_unsubscribe";
        }
        AnalyticsHelper.onEventWithValue(event,
                "channel", channel.getName());

        AppPrefs.getInstance().setFlagIsChannelDataUpload(false);

        // The position returned by the DAO is passed on unchanged to the manager's updateItem
        // together with the new state.
        int fromPosition = ChannelDao.updateSelected(channel, selected);

        ReadDataManager.getInstance().updateItem(channel, fromPosition, selected);
        // Posted after both the DAO and the manager are updated, so subscribers reading either one
        // see the new selection.
        EventBus.getDefault().post(new ReadListFragment.ChannelListUpdatedEvent());

        if (showToast) {
            ToastUtils.showToast(this, selected ? R.string.channel_select : R.string.channel_unselect);
        }
    }


    /**
     * 创建发现页的分组视图
     */
    private View createGroupView (LayoutInflater inflater, ChapterGroup group) {

        // Inflated with a null parent; the returned view is added to container by
        // updateDiscoveryView.
        LinearLayout groupLayout = (LinearLayout) inflater.inflate(R.layout.layout_discovery_group, null);
        groupLayout.setTag(group);
        TextView titleText = (TextView) groupLayout.findViewById(R.id.title_text);
        titleText.setText(group.getName());

        List<ChannelEntity> channellist = group.getChapters();

        if (channellist != null && channellist.size() > 0) {

            // The item index decides placement. An even index inflates a new row and fills its
            // left slot, and an odd index fills the right slot of that row. For example, five
            // channels give rows (0,1), (2,3) and (4, empty right).
            int discoveryItemCount = 0;
            LinearLayout line = null;

            for (final ChannelEntity channel : channellist) {
                View v = inflater.inflate(R.layout.layout_discovery_item, null);
                v.setTag(channel);
                TextView youWantTitle = (TextView) v.findViewById(R.id.title_text);
                youWantTitle.setText(channel.getName());

                TextView youWantCount = (TextView) v.findViewById(R.id.count_text);
                youWantCount.setText(channel.getSubscribeNum());

                // Only this sub-area toggles the subscription; taps elsewhere on the item open a
                // search instead.
                View selectLayout = v.findViewById(R.id.select_layout);

                final CheckBox checkBox = (CheckBox) v.findViewById(R.id.select_check);
                checkBox.setChecked(channel.isSelected());

                // The channel is read back from the tag inside the listener rather than from the
                // loop variable.
                selectLayout.setTag(channel);
                selectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object obj = v.getTag();
                        if (obj != null) {
                            ChannelEntity channel = (ChannelEntity)obj;
                            // The count is read before toggling. Within the limit, the box is
                            // toggled and the change is persisted. At 32 or more, an unchecked item is
                            // refused with a toast, while a checked one can still be unselected.
                            if (ChannelDao.getSelectedCount() < 32) {
                                // Toggled first so isChecked gives the new state to persist.
                                checkBox.toggle();
                                boolean currentSelected = checkBox.isChecked();
                                selectChannel(channel, currentSelected);
                            } else {
                                if (!checkBox.isChecked()) {
                                    ToastUtils.showToast(DiscoveryFragment.this, R.string.channel_maxcount);
                                } else {
                                    selectChannel(channel, false);
                                    checkBox.setChecked(false);
                                }
                            }
                        }
                    }
                });

                // A tap on the item itself logs the keyword click and opens an article search with
                // the channel name as the query.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object obj = v.getTag();
                        if (obj != null) {
                            final ChannelEntity channel = (ChannelEntity)obj;
                            if (channel != null) {
                                String tag = channel.getName();
                                AnalyticsHelper.onEventWithValue("find_keyword_click",
                                        "channel", tag);
                                SearchActivity.gotoActivity(getActivity(), UrlConfig.SearchScope.ARTICLE, tag);
                            }
                        }
                    }
                });

                // The item fills the width of its slot and wraps its content height.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                v.setLayoutParams(lp);

                // Registered before it is placed, so rows and lookups use the same set of views.
                arrayDiscoveryViews.add(v);

                if (discoveryItemCount % 2 == 0) {

                    line = (LinearLayout) inflater.inflate(R.layout.layout_discovery_line, null);
                    FrameLayout leftLayout = (FrameLayout) line.findViewById(R.id.left_layout);
                    leftLayout.addView(v);

                    groupLayout.addView(line);
                } else {
                    // On an odd index the row was always created by the previous even index, so
                    // line is set here.
                    if (line != null) {
                        FrameLayout rightLayout = (FrameLayout) line.findViewById(R.id.right_layout);
                        rightLayout.addView(v);
                    }
                }
                discoveryItemCount++;
            }
        }
        return groupLayout;
    }

    /**
     * Entry point for loading, called once from onCreateView; the DAO query runs in
     * doInBackground2 and the result is handled in onResult2.
     */
    public void initDiscoveryDataFromDB() {        //从本地数据库加载发现的模块

        LocalAsync.execute(new LocalAsync.ValueTask() {

            @Override
            public Object doInBackground2() {
                return queryChannels();
            }

            @Override
            public void onResult2(Object cacheEntity) {
                onChannelsLoaded((ArrayList) cacheEntity);
            }

            public ArrayList<ChannelEntity> queryChannels(){
                return ChannelDao.getDragEnableChannels();
            }

            public void onChannelsLoaded(ArrayList<ChannelEntity> cacheEntity){
                // A non-empty cache is published to the manager and drawn at once. A silent
                // network refresh follows only when the upload flag is set. An empty cache
                // triggers a visible network load instead.
                if (CollectionUtils.isNotEmpty(cacheEntity)) {
                    ReadDataManager.getInstance().setCachedItems(cacheEntity);

                    updateDiscoveryView(cacheEntity);

                    if (AppPrefs.getInstance().isFlagIsChannelDataUpload()) {
                        loadDiscoveryDataFromNet(true);
                    }
                } else {
                    loadDiscoveryDataFromNet(false);
                }
            }
        });
    }

    /**
     * 从网络加载发现页频道数据, silent 为 true 时不显示加载和失败视图.
     */
    private void loadDiscoveryDataFromNet(final boolean silent) {
        // Any earlier error view is hidden at the start of every attempt, silent or not.
        mFailedView.setVisibility(View.GONE);

        if (!silent) {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        Services.getDataService().fetchChannelTabs(getActivity(), new ResultCallback<DiscoveryChannelListEntity>() {
            @Override
            public void onSuccess(DiscoveryChannelListEntity result) {
                SogouLog.debug("loadDiscoveryDataFromNet -> success.");
                mLoadingView.setVisibility(View.GONE);
                // Draws from the manager's cached items rather than from result; onPostSuccess
                // replaces those items with the merged list.
                List<ChannelEntity> data = mDataCenter.getCachedItems();
                if (data != null && data.size() != 0) {
                    updateDiscoveryView(data);
                }
            }

            @Override
            public void onFailure(FailedInfo info) {
                // The loading view is hidden in both modes, but the error view appears only for a
                // visible load; the manager's refreshing flag is set to false.
                mLoadingView.setVisibility(View.GONE);
                if(!silent){
                    mFailedView.setVisibility(View.VISIBLE);
                }
                SogouLog.debug("getChannelDataFromNet -> failure.");
                mDataCenter.setRefreshing(false);
            }
            @Override
            public void onPostSuccess(DiscoveryChannelListEntity result){
                /**
                 * 需要将远端数据的排序恢复成本地的数据
                 */
                ArrayList<ChannelEntity> remoteChannels = result.getChannels();
                // The server list and its order are kept, but sortOrder, selected and count (the
                // stored index) are copied from the local record with the same channel id, so local choices
                // survive a refresh. Remote channels with no local match keep the server values.
                ArrayList<ChannelEntity> localChannels = ChannelDao.getDragEnableChannels();
                for (ChannelEntity remoteChannel : remoteChannels) {
                    for (ChannelEntity localChannel : localChannels) {
                        // Matching is a nested scan, so the cost grows with the product of the
                        // remote and local list sizes.
                        if (remoteChannel.getChannelId() == localChannel.getChannelId()) {
                            remoteChannel.setSortOrder(localChannel.getSortOrder());
                            remoteChannel.setSelected(localChannel.isSelected());
                            remoteChannel.setCount(localChannel.getCount());
                            break;
                        }
                    }
                }
                // The merged list becomes both the manager's cache and the stored channel table.
                mDataCenter.setCachedItems(remoteChannels);
                ChannelDao.saveAll(remoteChannels);

                mDataCenter.setRefreshing(true);

                // The manager saves its items here only if it reports that it is finished.
                if (mDataCenter.isFinished()) {
                    mDataCenter.saveItems();
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        //处理不在发现页面被修改的频道, 重新load回频道状态
        if(!hidden)
        {
            // 检查是否有 pendingItems
            if (mDataCenter.getPendingItems().size() > 0) {
                //如果有刷新发现页面
                refreshDiscovery();
                // Emptied after the refresh so the same items are not unchecked again on the next
                // show.
                ReadDataManager.getInstance().getPendingItems().clear();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //自己修改过
        if (-1 != mDataCenter.getCurrentIndex()) {
            setDiscoveryViewCheck(mDataCenter.getCurrentIndex(),mDataCenter.isChanged());
            mDataCenter.setCurrentIndex(-1);
        }
    }

    /**
     * Every pending channel is shown as unchecked; syncDB is false, so neither the DAO nor the
     * manager is written here.
     */
    public void refreshDiscovery() {
        List<ChannelEntity> data = ReadDataManager.getInstance().getPendingItems();

        for (ChannelEntity channelEntity : data) {
            setDiscoveryViewCheck(channelEntity.getChannelId(), false, false);
        }
    }

    private void setDiscoveryViewCheck(int titleId, boolean selected) {
        setDiscoveryViewCheck(titleId, selected, true);
    }

    /**
     * Untagged views get id -100, so they match no real channel. Only the first matching view is
     * updated. If no view matches, nothing is changed or saved.
     */
    private void setDiscoveryViewCheck(int channelId, boolean selected, boolean syncDB) {
        for (View youWantItemView : arrayDiscoveryViews) {
            int id = -100;
            ChannelEntity entity = (ChannelEntity)youWantItemView.getTag();
            if (entity != null) {
                id = entity.getChannelId();
            }
            if (channelId == id) {
                TextView title = (TextView)youWantItemView.findViewById(R.id.title_text);
                String titleName = title.getText().toString();
                CheckBox checkBox = (CheckBox)youWantItemView.findViewById(R.id.select_check);
                SogouLog.debugWithTag("jdoe", "checkBox titleName = " + titleName + " id = " + checkBox);
                checkBox.setChecked(selected);
                if (syncDB) {
                    // The toast is suppressed because this change comes from outside this page.
                    selectChannel(entity, selected, false);
                }
                break;
            }
        }
    }
}
