/*
 * Shows the article stream of one channel, passed in as a ChannelEntity, in a list with a
 * load-more footer and loading and failed overlays. init builds the title bar and list, then calls
 * refreshLoadData. refresh and loadMore receive mNewsDataList; their success callbacks store that
 * same list in ReadDataManager under the channel key, hand it to FilteredNewsAdapter, which drops
 * big-picture and card items, and prefetch articles around the visible rows. Reaching the last row
 * or tapping the footer starts loadMore, guarded by isLoadingMore. Leaving through Back or the
 * title's back button returns RESULT_OK, carrying the channel only when the manager does not
 * already contain it.
 */
package com.evrovan.health.read.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.LoadMoreView;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.LoadingView;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.OnCustomScrollListener;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.base.widget.reveal.SubscribeButtonController;
import com.evrovan.health.offline.OfflineProviders;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.read.ReadDataSource;
import com.evrovan.health.read.ReadDataSourceFactory;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.adapter.ItemTypes;
import com.evrovan.health.read.adapter.NewsAdapter;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.ReadItem;
import com.evrovan.health.read.entity.SubjectItem;
import com.evrovan.health.read.fragment.ReadNewsFragment;
import com.evrovan.widget.SButton;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.SListView;
import com.taltevel.common.util.CollectionUtils;
import com.taltevel.common.imagecache.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 主栏目内容
 */
public class ReadChannelActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Intent extra key for the ChannelEntity, used both to launch this screen and in the result it
     * returns.
     */
    public static final String INTENT_KEY_CHANNEL_ENTITY = "key.channel.entity";

    /**
     * States for showView; VIEW_CONTENT hides both overlays so the list beneath shows, rather than
     * making a separate view visible.
     */
    private static final int VIEW_LOADING     = 0;
    private static final int VIEW_FAILED      = 1;
    private static final int VIEW_CONTENT     = 2;

    private       ChannelEntity mChannelEntity;
    private       SubscribeButtonController mAddBtnController;
    private       SButton mBtnSub;
    private       View mAddChannelPanel;

    private       ReadDataSource mDataLoader;
    private       ReadDataManager mDataCenter;

    private       SListView                                                   mLvNews;
    private       FilteredNewsAdapter mNewsAdapter;
    private       LoadingView                                                 mWidgetLoadingView;
    private       NetErrorView                                              mWidgetFailedView;
    private       TitleBar< SImageButton, View, SImageButton > mTitleBar;
    private       LoadMoreView                                                          mListFooter;

    /**
     * Full, unfiltered item list passed to the data source; the adapter only ever receives
     * filtered copies of it.
     */
    private List< ReadItem > mNewsDataList;
    private final Handler mhandler;

    /**
     * mListDownloadMoreNum is final, so it is assigned here; it is how many rows past the last
     * visible one are prefetched.
     */
    public ReadChannelActivity() {
        mhandler = new Handler();
        mListDownloadMoreNum = 2;
    }

    private final int mListDownloadMoreNum;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_channel);
        // The channel must be present, since init reads its name for the title straight away.
        mChannelEntity = (ChannelEntity) getIntent().getSerializableExtra(INTENT_KEY_CHANNEL_ENTITY);
        mDataCenter = ReadDataManager.getInstance();
        // One row above the first visible row is included in prefetching.
        mExcessPostion = 1;
        mDataLoader = ReadDataSourceFactory.createDataSource(this);
        init();
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.onEvent("home_topiccard_details_pv");
        super.onResume();
    }

    private void init() {
        mTitleBar = (TitleBar< SImageButton, View, SImageButton >)findViewById(R.id.titlebar);
        new TitleBarBuilder(this, mTitleBar).showBackButton().setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                backAndCheckAddChannel();
            }
        }).setTitle(mChannelEntity.getName());

        mLvNews = (SListView)findViewById(R.id.lv_chancel_read_news);
        mWidgetLoadingView = (LoadingView)findViewById(R.id.loadingview_base_loading);
        mWidgetFailedView = (NetErrorView)findViewById(R.id.failedview_base_loading);

        final LayoutInflater inflater = LayoutInflater.from(this);
        initListFooterView(inflater);

        // The adapter starts empty; setList then installs the shared list, which stays empty until
        // the first load returns.
        mNewsAdapter = new FilteredNewsAdapter(this, new ArrayList< ReadItem >());
        mNewsDataList = new ArrayList<ReadItem>();
        mNewsAdapter.setList(mNewsDataList);
        mLvNews.setAdapter(mNewsAdapter);
        mWidgetFailedView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                refreshLoadData();
            }
        });

        mLvNews.setOnScrollListener(new OnCustomScrollListener() {

            @Override
            public void onLastItemVisable() {
                // Skips starting a second load while one is in progress; the footer click uses the
                // same check.
                if (!mDataLoader.isLoadingMore()) {
                    loadPullUpData();
                }
            }

            @Override
            public void onScrollStateChanged2(final AbsListView view, final int scrollState) {
                // Image tasks are told to exit early while the list is flinging and to run
                // normally in every other scroll state.
                ImageCacheManager.getInstance().setExitTasksEarly(
                    scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            }

        });
        mNewsAdapter.setNewsAdapterListener(new NewsAdapter.NewsAdapterListener() {

            @Override
            public void onArticleClick(final int position, final NewsEntity news) {
                // Only articles with a link open. The item is marked read and the list republished
                // so its row shows as read before the detail screen opens.
                if (news.getLink() != null) {
                    AnalyticsHelper.onEvent("home_topiccard_details_article");
                    news.setReadState(1);
                    getNewsListSuccess();
                    ReadDetailActivity.gotoActivity(ReadChannelActivity.this, news, ReadSource.Channel);
                }

            }

            @Override
            public void onCardArticleClick(final int position, final int articlePosition, final SubjectItem subject,
                                           final NewsEntity news) {
            }

            @Override
            public void onCardClick(final int position, final SubjectItem subject) {
            }
        }

                );

        refreshLoadData();
    }

    public void updateSubBtnUI(boolean hasAdd, boolean anim) {
        if (hasAdd) {
            mAddBtnController.showSubscribed(anim);
        } else {
            mAddBtnController.showUnsubscribed(anim);
        }
    }

    private void initListFooterView(final LayoutInflater inflater) {
        mListFooter = new LoadMoreView(this);
        // Called from init before setAdapter, which older Android versions require for ListView
        // footers.
        mLvNews.addFooterView(mListFooter.getRootView());
        final View view = mListFooter.getRootView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!mDataLoader.isLoadingMore()) {
                    loadPullUpData();
                }
            }
        });
        mListFooter.showInit();
    }

    private void setLoadDataSuccessedUI() {
        showView(VIEW_CONTENT);
        mDataCenter.putStreams(mChannelEntity.getChannelKey(), mNewsDataList);
        mNewsAdapter.setList(mNewsDataList);
        downloadCurrentViewItemData();
    }

    private void refreshLoadData() {
        // The full-screen loading view appears only when nothing is listed yet; refreshing over
        // existing items keeps them visible.
        if (CollectionUtils.isEmpty(mNewsDataList)) {
            showView(VIEW_LOADING);
        }
        mDataLoader.refresh(mNewsDataList, mChannelEntity, new ReadDataSource.RefreshCallback() {

            @Override
            public void onUpdated(final int newItems, final boolean hasMore) {
                setLoadDataSuccessedUI();
            }

            @Override
            public void onEmpty() {
                // Empty and failed results replace the screen with the error view only when there
                // is nothing to show; otherwise the current list stays. The style tells "no
                // channel data" apart from a network error.
                if (CollectionUtils.isEmpty(mNewsDataList)) {
                    mWidgetFailedView.setNoChannelDataErrorStyle();
                    showView(VIEW_FAILED);
                }
            }

            @Override
            public void onFailed() {
                if (CollectionUtils.isEmpty(mNewsDataList)) {
                    mWidgetFailedView.setNetErrorStyle();
                    showView(VIEW_FAILED);
                }
            }
        });
    }

    private void loadPullUpData() {
        mListFooter.showLoading();
        mDataLoader.loadMore(mNewsDataList, mChannelEntity, new ReadDataSource.LoadMoreCallback() {
            @Override
            public void onLoadSuccess() {
                updateList();
            }

            private void updateList() {
                showView(VIEW_CONTENT);
                mDataCenter.putStreams(mChannelEntity.getChannelKey(), mNewsDataList);
                mNewsAdapter.setList(mNewsDataList);
                downloadCurrentViewItemData();
            }

            @Override
            public void onLoadFailed(int code) {
                // Codes 1 and 2 offer a retry in the footer and code 3 shows the end-of-list
                // state; any other code leaves the footer as it is.
                if (code == 2) {
                    mListFooter.showTryRefresh();
                } else if (code == 1) {
                    mListFooter.showTryRefresh();
                } else if (code == 3) {
                    mListFooter.showEmpty();
                }
            }

            @Override
            public void onNoNewData(int code) {
                // A result with no new data still republishes the list and prefetches, the same as
                // a success.
                updateList();
            }
        });
    }

    /**
     * Prefetches articles for the visible rows plus one above and two below. For example, first
     * visible 4 and last visible 8 give indices 3 through 9. The end is clamped to the list size
     * and the start to 0. Items in that range that are not NewsEntity are skipped.
     */
    protected void downloadCurrentViewItemData() {
        if (mNewsDataList != null && mNewsDataList.size() > 0) {
            // List positions refer to the filtered rows the adapter shows, so the same filter is
            // applied here before indexing.
            final List< ReadItem > shownList = mNewsAdapter.filterExcluded(mNewsDataList);
            // Nothing is fetched when the first visible position lies outside the filtered list,
            // for example when every item was filtered out.
            if (mLvNews.getFirstVisiblePosition() >= 0
                && mLvNews.getFirstVisiblePosition() < shownList.size()) {
                int end = mLvNews.getLastVisiblePosition() + mListDownloadMoreNum;
                if (end >= shownList.size()) {
                    end = shownList.size();
                }
                // With first visible 0, start would be -1 and is clamped to 0.
                int start = mLvNews.getFirstVisiblePosition() - mExcessPostion < 0 ? 0 : mLvNews
                    .getFirstVisiblePosition() - mExcessPostion;
                for (int j = start; j < end; j++) {
                    NewsEntity news = shownList.get(j) instanceof NewsEntity ? (NewsEntity) shownList.get(j) : null;
                    if (news != null && !TextUtils.isEmpty(news.getOpenLink())) {
                        OfflineProviders.getFetcher().fetch(this, news.getOpenLink(), false, null);
                    }
                }
            }
        }
    }

    /**
     * Republishes the list after an item is marked read; the null checks make it usable before
     * init has created the adapter.
     */
    private void getNewsListSuccess() {
        showView(VIEW_CONTENT);
        if (mDataCenter != null) {
            mDataCenter.putStreams(mChannelEntity.getChannelKey(), mNewsDataList);
        }
        if (mNewsAdapter != null) {
            mNewsAdapter.setList(mNewsDataList);
        }
    }

    private void showView(final int type) {
        switch (type) {
        case VIEW_LOADING:
            mWidgetLoadingView.setVisibility(View.VISIBLE);
            mWidgetFailedView.setVisibility(View.GONE);
            break;
        case VIEW_FAILED:
            mWidgetFailedView.setVisibility(View.VISIBLE);
            mWidgetLoadingView.setVisibility(View.GONE);
            break;
        case VIEW_CONTENT:
            mWidgetFailedView.setVisibility(View.GONE);
            mWidgetLoadingView.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Number of rows above the first visible one to prefetch; onCreate sets it to 1 again.
     */
    private int mExcessPostion = 1;

    @Override
    public void onClick(final View v) {
        // The subscribe button only records an analytics event here.
        switch (v.getId()) {
        case R.id.btn_chancel_read_sub:
            AnalyticsHelper.onEvent("home_topiccard_details_add");
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set and finish is called through backAndCheckAddChannel before the default
        // Back handling runs.
        backAndCheckAddChannel();
        super.onBackPressed();
    }

    private void backAndCheckAddChannel() {
        Intent intent = new Intent();
        if (mChannelEntity != null) {
            // The channel goes into the result only when ReadDataManager does not already contain
            // it; otherwise the returned intent has no extras.
            if (!mDataCenter.containsItem(mChannelEntity)) {
                intent.putExtra(INTENT_KEY_CHANNEL_ENTITY, mChannelEntity);
            }
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public static void gotoActivity(final Context context, final ChannelEntity entity) {
        gotoActivity(context, entity, 0);
    }

    /**
     * A null entity starts nothing.
     */
    public static void gotoActivity(final Context context, final ChannelEntity entity, final int toActivityType) {
        if (entity != null) {
            Intent intent = new Intent(context, ReadChannelActivity.class);
            intent.putExtra("back_to_activity_type", toActivityType);
            intent.putExtra(INTENT_KEY_CHANNEL_ENTITY, entity);
            context.startActivity(intent);
        }
    }

    /**
     * Nothing starts unless both arguments are non-null; the result comes back to the activity
     * with the given request code.
     */
    public static void gotoActivityForResult(final Activity activity, final ChannelEntity entity, final int request,
                                             final int toActivityType) {
        if (activity != null && entity != null) {
            Intent intent = new Intent(activity, ReadChannelActivity.class);
            intent.putExtra(INTENT_KEY_CHANNEL_ENTITY, entity);
            intent.putExtra("back_to_activity_type", toActivityType);
            activity.startActivityForResult(intent, request);

        }

    }

    /**
     * This variant puts no "back_to_activity_type" extra and delivers the result to the fragment
     * instead of its activity.
     */
    public static void gotoActivityForResult(final ReadNewsFragment fragment, final ChannelEntity entity,
                                             final int request) {
        if (fragment != null && entity != null) {
            Intent intent = new Intent(fragment.getActivity(), ReadChannelActivity.class);
            intent.putExtra(INTENT_KEY_CHANNEL_ENTITY, entity);
            fragment.startActivityForResult(intent, request);

        }

    }


    /**
     * Because setList is overridden, every list passed to it is filtered before the base adapter
     * sees it.
     */
    private class FilteredNewsAdapter extends NewsAdapter {

        public FilteredNewsAdapter(final Context context, final List< ReadItem > dataList) {
            super(context, dataList);
        }

        @Override
        public void setList(final List< ReadItem > itemList) {
            super.setList(filterExcluded(itemList));
        }

        /**
         * Builds a new list and leaves the input untouched, so mNewsDataList keeps excluded items
         * while the adapter shows the rest; null or empty input gives an empty list. The outer
         * class also calls it to map visible positions.
         */
        private List< ReadItem > filterExcluded(final List< ReadItem > itemList) {
            List< ReadItem > filtered = new ArrayList< ReadItem >();
            if (CollectionUtils.isNotEmpty(itemList)) {
                for (ReadItem item : itemList) {
                    if (!isExcludedType(item.getType())) {
                        filtered.add(item);
                    }
                }
            }

            return filtered;
        }

        private final int[] excludedTypes = { ItemTypes.VIEW_TYPE_NORMAL_BIG_PICTURE, ItemTypes.VIEW_TYPE_CARD };

        /**
         * Linear scan over excludedTypes; a type matches if it equals any entry.
         */
        private boolean isExcludedType(final int type) {
            boolean ret = false;
            for (int _type : excludedTypes) {
                if (type == _type) {
                    ret = true;
                    break;
                }
            }
            return ret;
        }

    }

}
