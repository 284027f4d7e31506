/*
 * Loads a channel's article list from the data service and the local news cache, writing results
 * into the caller's list in place through ReadItemUtils.mergeInto. refresh fetches the newest page
 * and may clear the list when the page does not connect to it. loadMore first reads the cache and
 * requests older data only when the cache cannot extend the list. If the network gives nothing, it
 * falls back to the cached items. The refreshing and loadingMore flags drop repeat calls while a
 * request is outstanding. firstStreamId, set by each cache read, links that read to the following
 * network request.
 */
package com.evrovan.health.read;

import android.content.Context;
import android.os.Bundle;

import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.read.cache.NewsCacheDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.ReadItem;
import com.evrovan.health.read.entity.TopicDataEntity;
import com.evrovan.health.utils.ReadItemUtils;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ReadDataSourceImpl implements ReadDataSource {
    private final Context context;

    /**
     * streamId of the first item from the last filtered cache read, or -1 when that read found
     * nothing. It is sent with older-data requests and compared with the list's last item in
     * loadMore.
     */
    private int firstStreamId = -1;
    private boolean loadingMore = false;
    private boolean refreshing = false;
    /**
     * Set only when an older-data page is empty and no cached fallback could be merged. refresh
     * and requestOlderData both clear it.
     */
    private boolean noMoreData = false;

    public ReadDataSourceImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isNoMoreData() {
        return noMoreData;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public void refresh(final List<ReadItem> items, final ChannelEntity channel, final RefreshCallback callback) {
        // A second refresh while one is pending returns without any callback.
        if (refreshing) return;

        noMoreData = false;

        int secondStreamId;
        // The second shown item's streamId goes to the request. With fewer than two items, or a
        // null second item, the value comes from NewsCacheDao instead.
        if (items == null || items.size() <= 1 || items.get(1) == null) {
            secondStreamId = NewsCacheDao.getSecondItemId(channel);
        } else {
            secondStreamId = items.get(1).getStreamId();
        }

        refreshing = true;
        Services.getDataService().fetchDataList(context, 1, "0",
                channel, false, -1, secondStreamId,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handleRefreshResult((TopicDataEntity) data);
                    }

                    @Override
                    public void onPostSuccess(Object data) {
                        // The cache receives the full article list, while the merge uses only the
                        // first 16.
                        cacheTopic((TopicDataEntity) data);
                    }

                    public void cacheTopic(TopicDataEntity topic) {
                        cacheResponse(topic, channel);
                    }

                    public void handleRefreshResult(TopicDataEntity topic) {
                        // Cleared before merging, so a callback may start another refresh right
                        // away.
                        refreshing = false;

                        List<ReadItem> responseItems = takeFirstPage(topic);
                        int size = responseItems.size();
                        if (size > 0) {
                            // 如果本次更新与displayItems无共同交集，则清空displayItems(传给外围的对象)
                            boolean hasNewData = hasNewItems(items, responseItems);

                            // For example, if the second shown item has streamId 7 and the last
                            // returned item also has 7, the list is kept and merged into. Any
                            // other value clears it first, so the page replaces what was shown.
                            if (!hasNewData) {
                                items.clear();// 全部清空
                            }

                            // The size reported is the trimmed page size, at most 16, not the
                            // number of items actually added.
                            if (ReadItemUtils.mergeInto(items, responseItems, false)) {
                                callback.onUpdated(size, hasNewData);
                            } else {
                                SogouLog.warn("cannot reach here, 下拉数据 merge后没有变化");
                                callback.onEmpty();
                            }
                        } else {
                            callback.onEmpty();
                        }
                    }

                    @Override
                    public void onFailure(FailedInfo failedInfo) {
                        // Clearing the flag on failure lets the next refresh go through.
                        refreshing = false;
                        callback.onFailed();
                    }
                });
    }

    /**
     * 当前列表不足两条，或第二条的 streamId 与返回数据最后一条相同时返回 true。
     */
    private boolean hasNewItems(List<ReadItem> items, List<ReadItem> responseItems) {
        return items == null || items.size() <= 1 || items.get(1).getStreamId() == responseItems.get(responseItems.size() - 1).getStreamId();
    }

    @Override
    public void loadMore(final List<ReadItem> items, final ChannelEntity channel, final LoadMoreCallback callback) {
        // Repeat calls are ignored until the pending load reports back.
        if (loadingMore) return;

        loadingMore = true;

        loadFromLocal(items, channel, new LocalDataCallback() {
            @Override
            public void onLocalLoaded(ArrayList<ReadItem> localItems) {
                // The list must be non-empty here, because the cache read and the request both key
                // off its last item.
                if (CollectionUtils.isEmpty(items)) {
                    SogouLog.warn("cannot reach here");
                    return;
                }

                // 本地数据与最后一条同属一个 stream 且合并成功时，无需请求网络
                boolean needOnline = !(firstStreamId == items.get(items.size() - 1).getStreamId()
                        && CollectionUtils.isNotEmpty(localItems)
                        && ReadItemUtils.mergeInto(items, localItems, true));

                // 本地数据不足，请求网络
                if (needOnline) {
                    // requestOlderData clears loadingMore in every path of its response handling.
                    requestOlderData(items, localItems, channel, callback);
                } else {
                    // The cache alone extended the list. loadingMore is cleared here because no
                    // network call follows.
                    callback.onNoNewData(1);

                    loadingMore = false;
                }
            }
        });
    }

    @Override
    public void loadFromLocal(final List<ReadItem> items, final ChannelEntity channel, final LocalDataCallback callback) {
        // Recommend channels have no cache. The callback runs at once, on the calling thread, with
        // null.
        if (channel.isRecommend()) {
            callback.onLocalLoaded(null);
            return;
        }
        LocalAsync.execute(new LocalAsync.ValueTask() {
            @Override
            public Object doInBackground2() {
                ArrayList<ReadItem> localItems;
                // An empty list reads from the start of the cache. Otherwise the read starts after
                // the last shown item's link.
                if (items.isEmpty()) {
                    localItems = NewsCacheDao.queryNewsAfter(channel, "");
                } else {
                    localItems = NewsCacheDao.queryNewsAfter(channel, items.get(items.size() - 1).getLink());
                }

                // This also sets this.firstStreamId, from the background task.
                localItems = filterSameStream(localItems);

                return localItems;
            }

            @Override
            public void onResult2(Object result2) {
                deliverResult((ArrayList<ReadItem>) result2);
            }

            public void deliverResult(ArrayList<ReadItem> items) {
                callback.onLocalLoaded(items);
            }
        });
    }

    /**
     * @param localItems
     * @return 只保留与第一条 streamId 相同的连续数据，并记录该 streamId
     */
    private ArrayList<ReadItem> filterSameStream(ArrayList<ReadItem> localItems) {
        // Keeps the leading run that shares the first item's streamId. For example, streamIds
        // [5,5,8,5] keep the first two and record 5. A null or empty input gives an empty list and
        // -1.
        ArrayList<ReadItem> filteredItems = new ArrayList<ReadItem>();
        if (CollectionUtils.isNotEmpty(localItems)) {
            int size = localItems.size();

            int firstStreamId = -1;
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    firstStreamId = localItems.get(i).getStreamId();
                    filteredItems.add(localItems.get(i));
                } else {
                    if (firstStreamId == localItems.get(i).getStreamId()) {
                        filteredItems.add(localItems.get(i));
                    } else {
                        break;
                    }
                }
            }
            this.firstStreamId = firstStreamId;
        } else {
            this.firstStreamId = -1;
        }

        return filteredItems;
    }

    private void requestOlderData(final List<ReadItem> items, final ArrayList<ReadItem> localItems,
                                  final ChannelEntity channel, final LoadMoreCallback callback) {

        // The last shown item's pubTime and streamId tell the service where the older page starts.
        noMoreData = false;
        final String lastPubTime = items.get(items.size() - 1).getPubTime();
        final int lastStreamId = items.get(items.size() - 1).getStreamId();
        final int firstStreamId = this.firstStreamId;

        Services.getDataService().fetchDataList(context, 2, lastPubTime, channel,
                false, lastStreamId, firstStreamId,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handleLoadMore((TopicDataEntity) data);
                    }

                    @Override
                    public void onPostSuccess(Object data) {
                        cacheTopic((TopicDataEntity) data);
                    }

                    public void cacheTopic(TopicDataEntity topic) {
                        cacheResponse(topic, channel);
                    }

                    public void handleLoadMore(TopicDataEntity topic) {
                        // Cleared first, so any callback below may start another load.
                        loadingMore = false;

                        List<ReadItem> responseItems = takeFirstPage(topic);
                        if (responseItems.size() > 0) {
                            // A non-empty page that fails to merge reports code 2 without trying
                            // the cached items.
                            if (ReadItemUtils.mergeInto(items, responseItems, true)) {
                                callback.onLoadSuccess();
                                return;
                            } else {
                                callback.onLoadFailed(2);
                            }
                        } else {
                            // An empty page falls back to the cached items, reporting 1 on failure
                            // or 2 on success. The end is marked only when that fallback did not
                            // merge.
                            if (!tryFallback(1, 2)) {
                                noMoreData = true;
                            }
                        }
                    }

                    @Override
                    public void onFailure(FailedInfo failedInfo) {
                        loadingMore = false;
                        // On a network failure the fallback reports 3 either way, and noMoreData
                        // is left unchanged.
                        tryFallback(3, 3);
                    }

                    // Returns true only when the cached items were merged. An empty localItems
                    // list, or a merge with no change, reports originCode as a failure and returns
                    // false.
                    boolean tryFallback(int originCode, int noNewDataCode) {
                        boolean hasDisabledComplete = false;
                        if (CollectionUtils.isEmpty(localItems)) {
                            callback.onLoadFailed(originCode);
                        } else if (ReadItemUtils.mergeInto(items, localItems, true)) {
                            // 回退策略：如果从网络获取不到数据，则加入本地localItems的数据，供用户查看。
                            callback.onNoNewData(noNewDataCode);
                            hasDisabledComplete = true;
                        } else {
                            callback.onLoadFailed(originCode);
                        }
                        return hasDisabledComplete;
                    }

                });
    }

    /**
     * For example, 30 articles give the first 16 and 5 give all 5. subList returns a view backed
     * by the response list.
     */
    private List<ReadItem> takeFirstPage(TopicDataEntity topic) {
        // 只取返回数据的前16条
        List<ReadItem> articles = topic.getArticles();
        return articles.subList(0, Math.min(16, articles.size()));
    }

    private void cacheResponse(TopicDataEntity topic, ChannelEntity channel) {
        final List<ReadItem> responseItems = topic.getArticles();

        // Recommend channels and empty responses are never written to the cache.
        if (!channel.isRecommend() && CollectionUtils.isNotEmpty(responseItems)) {
            NewsCacheDao.saveNews(responseItems, channel);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // These keys must match those read in restoreState.
        outState.putInt("dbfirstStreamId", firstStreamId);
        outState.putBoolean("isGetMoreDataFromBottom", noMoreData);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Read from a Bundle without these keys, Bundle's defaults give false and 0, so
        // firstStreamId becomes 0 rather than -1.
        noMoreData = savedInstanceState.getBoolean("isGetMoreDataFromBottom");
        firstStreamId = savedInstanceState.getInt("dbfirstStreamId");
    }
}
