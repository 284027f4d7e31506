/*
 * Contract for loading one channel's article list. refresh fetches the newest items, loadMore
 * extends the list with older ones, and loadFromLocal reads what is cached. Each call reports
 * through its own callback type, and the three flags tell callers whether a request is pending or
 * the end has been reached. saveState and restoreState carry the paging state across recreation of
 * the host.
 */
package com.evrovan.health.read;

import android.os.Bundle;

import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.ReadItem;

import java.util.ArrayList;
import java.util.List;

public interface ReadDataSource {

    interface RefreshCallback {
        void onEmpty();

        void onUpdated(int loadCount, boolean hasNewData);

        void onFailed();
    }

    interface LocalDataCallback {
        // items 为 null 或空列表表示没有本地数据
        void onLocalLoaded(ArrayList<ReadItem> items);
    }

    interface LoadMoreCallback {
        void onLoadSuccess();
        void onNoNewData(int code);
        void onLoadFailed(int code);
    }

    boolean isNoMoreData();

    boolean isRefreshing();

    boolean isLoadingMore();

    /**
     * @param items  当前的items
     */
    void refresh(List<ReadItem> items, ChannelEntity channel, RefreshCallback callback);

    void loadFromLocal(List<ReadItem> items, ChannelEntity channel, LocalDataCallback callback);

    void loadMore(List<ReadItem> items, ChannelEntity channel, LoadMoreCallback callback);

    void saveState(Bundle outState);

    void restoreState(Bundle savedInstanceState);

}
