/*
 * Displays one news channel as a pull-to-refresh list, with an optional banner header and a
 * load-more footer. It also prefetches visible articles for offline reading and reports how long
 * the channel stayed on screen. onCreate builds the data source and restores saved flags.
 * onCreateView builds the views, then fills the list from the in-memory stream cache, or from
 * local storage with an automatic refresh when this channel has focus. Refresh and load-more hand
 * mNewsList to the data source, and their callbacks carry no items. They push mNewsList into the
 * adapter and the shared cache again, so mNewsList is the only route by which results reach the
 * screen. The host must be a MainActivity, because onAttach casts to it and its ReadListFragment
 * supplies focus, toasts and channel updates.
 */
package com.evrovan.health.read.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseFragment;
import com.evrovan.health.app.DeviceIdentity;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.LoadMoreView;
import com.evrovan.health.base.database.ArticleDao;
import com.evrovan.health.base.scheme.HealthScheme;
import com.evrovan.health.base.scheme.SchemeFactory;
import com.evrovan.health.base.scheme.SchemeIntent;
import com.evrovan.health.base.widget.LoadingView;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.ptr.PullToRefreshBase;
import com.evrovan.health.base.widget.ptr.PullToRefreshListView;
import com.evrovan.health.config.ConfigManager;
import com.evrovan.health.config.HomeBannerConfig;
import com.evrovan.health.offline.OfflineProviders;
import com.evrovan.health.read.activity.ChooseCityActivity;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.adapter.NewsAdapter;
import com.evrovan.health.read.cache.NewsCacheDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.CityEntity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.ReadItem;
import com.evrovan.health.read.entity.SubjectInfo;
import com.evrovan.health.read.entity.SubjectItem;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.read.ReadDataSource;
import com.evrovan.health.read.ReadDataSourceFactory;
import com.evrovan.health.read.ReadRecordStore;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.utils.ReadItemUtils;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.SListView;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.CollectionUtils;
import com.taltevel.common.imagecache.ImageCacheManager;
import com.taltevel.common.imagecache.RecyclingImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadNewsFragment extends BaseFragment
{

    /**
     * States accepted by showView. Each one makes exactly one of the loading view, failed view and
     * list visible.
     */
    private static final int VIEW_LOADING = 0;
    private static final int VIEW_FAILED = 1;
    private static final int VIEW_CONTENT = 2;

    /**
     * Zero means no timing is running; statDuration only reports a duration while this is above
     * zero.
     */
    private long mLastShowTimeAnchorInMillis;//计时的锚点时间，此值越小，后台统计的时间也越长。
    /**
     * Time of the last pull-down that checkIfPullDownTooFast accepted. Rejected attempts leave it
     * unchanged.
     */
    private long mLastRefreshTime;
    private NewsAdapter mAdapter;
    private PullToRefreshListView mRefreshView;//listview列表
    private View mLayoutView;
    private NetErrorView mWidgetFailedView;
    private LoadingView mWidgetLoadingView;
    private ReadDataSource mDataLoader;
    /**
     * The adapter, the data source calls and the stream cache all receive this reference. It is
     * replaced on a cache hit or a local load, and it is cleared in place by clearListView.
     */
    private List<ReadItem> mNewsList; //要显示的新闻列表
    /**
     * Used only to post the delayed "refresh too often" reaction. It is bound to the thread that
     * constructs the fragment.
     */
    private final Handler mhandler = new Handler();
    private ReadDataManager mDataCenter;
    private SListView mLvNews;
    private RefreshStatusChangeListener mRefreshStatusChangeListener = null;
    /**
     * Saved and restored through the instance state bundle. Only a successful refresh (onUpdated)
     * sets it to true.
     */
    private boolean mIsInitDataFromNet = false;//是否已经从网络上获取过数据
    private static final String KEY_ISINITDATAFROMNET = "isInitDataFromNet";
    private ChannelEntity mChannelEntity = null;
    private static final String KEY_CHANNELENTITY = "channelEntity";
    private LoadMoreView mListFooter;
    private MainActivity mMainActivity;
    /**
     * Offset between ListView positions and mNewsList indices, used by
     * downloadCurrentViewItemData. It starts at 1; addListHeader adds one for each header, and
     * closing the banner removes one.
     */
    private int mListHeaderCount = 1;
    /**
     * Sent to ChooseCityActivity and checked again in onActivityResult.
     */
    public static final int REQUEST_CODE_CHOOSE_CITY = 1;
    public static final int REQUEST_CODE_READCHANNEL = 2;

    /**
     * The channel travels in the arguments bundle, so onCreate can read it back after the system
     * recreates the fragment. ChannelEntity therefore has to be Serializable.
     */
    public static ReadNewsFragment newInstance(ChannelEntity channel)
    {
        ReadNewsFragment fragment = new ReadNewsFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_CHANNELENTITY, channel);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws a ClassCastException for any host other than MainActivity. Later code
        // relies on it for the ReadListFragment and for opening detail pages.
        mMainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        SogouLog.debug("ReadNewsFragment -> onCreate.");
        // A new data source is built on every onCreate. Its in-flight and paging state only
        // carries over through restoreState below.
        mDataLoader = ReadDataSourceFactory.createDataSource(getActivity());
        mDataCenter = ReadDataManager.getInstance();

        mNewsList = new ArrayList<ReadItem>();
        // Requires the arguments set by newInstance. A fragment created any other way has no
        // bundle here.
        mChannelEntity = (ChannelEntity) getArguments().getSerializable(KEY_CHANNELENTITY);

        if (savedInstanceState != null) {
            //恢复还未初始化的数据，只有在onCreate()和onDestory()之间调用的方法都不需要初始化
            mIsInitDataFromNet = savedInstanceState.getBoolean(KEY_ISINITDATAFROMNET);
            // The data source reads the keys it wrote in onSaveInstanceState.
            mDataLoader.restoreState(savedInstanceState);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        SogouLog.debug(mChannelEntity.getName());
        // The list is bound again on every start because mNewsList may have been replaced since
        // the adapter last saw it. The adapter exists because onCreateView runs before onStart.
        mAdapter.setList(mNewsList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        SogouLog.debug(mChannelEntity.getName());

        initView(inflater);

        // Runs after initView, because it needs the adapter, the refresh view and the state views
        // to be in place.
        initListDataIfEmpty();

        return mLayoutView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // When the pager makes the page visible, the duration timer starts. When the page is
        // hidden, the elapsed time is reported.
        statDuration(isVisibleToUser);
    }
    
    /**
     * When visible, the anchor is set to now. When hidden with a running anchor, it computes now
     * minus the anchor, resets the anchor to 0 and sends the "home_channel_time" event. Example:
     * anchor 10,000, now 25,500 gives a duration of "15500" ms. Because of the reset, a second
     * hide (for example onPause after setUserVisibleHint(false)) reports nothing.
     */
    private void statDuration(boolean isVisibleToUser) {

        if (isVisibleToUser) {

            if (mChannelEntity != null) {
                mLastShowTimeAnchorInMillis = System.currentTimeMillis();
                SogouLog.debug(mChannelEntity.getName() + " is visible to user, start timing.");
            }
        } else if (mChannelEntity != null && mLastShowTimeAnchorInMillis > 0) {

            long showTimeDuration = System.currentTimeMillis() - mLastShowTimeAnchorInMillis;

            mLastShowTimeAnchorInMillis = 0;//计时重置。

            SogouLog.debug(mChannelEntity.getName() + " is not visible to user. show time duration : " + showTimeDuration);

            Map<String, String> params = new HashMap<String, String>();
            params.put("channel_name", mChannelEntity.getName());
            params.put("duration", "" + showTimeDuration);
            params.put("user_id", DeviceIdentity.getMid());
            AnalyticsHelper.onEventWithParams("home_channel_time", params);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SogouLog.debug(mChannelEntity.getName());

        // Only the channel currently selected in ReadListFragment restarts timing on resume.
        // Off-screen pages kept alive by the pager therefore do not gather time.
        if (isFocus()) {
            statDuration(true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SogouLog.debug(mChannelEntity.getName());
        // Stopping is unconditional. If timing was not running, the anchor is 0 and statDuration
        // does nothing.
        statDuration(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        // The data source state is stored next to the fetch flag, and onCreate restores both.
        outState.putBoolean(KEY_ISINITDATAFROMNET, mIsInitDataFromNet);
        mDataLoader.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK) {
            
            // Only subscribed channels react to a chosen city. Other request codes fall through to
            // the super call.
            if(requestCode == REQUEST_CODE_CHOOSE_CITY && mChannelEntity.isSubscribe()) {
                
                if (data != null && data.hasExtra("intent_key_city_entity")) {
                    CityEntity city = (CityEntity) data.getSerializableExtra("intent_key_city_entity");
                    // A city matching this channel's sub id only refocuses the channel; another
                    // city becomes the channel's sub id and name, and the channel reloads.
                    if(mChannelEntity.getSubId() == city.getId()) {
                        getReadListFragment().reFocusCurrentChannel();
                    } else {
                        mChannelEntity.setSubId(city.getId());
                        mChannelEntity.setName(city.getCity());
                        resetChannelData();
                    }
                }
            } else if (requestCode == REQUEST_CODE_READCHANNEL && data != null) {
                if (data.hasExtra("key.channel.entity")) {
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView(LayoutInflater inflater)
    {
        // Inflated without a parent; onCreateView returns this view to the framework.
        mLayoutView = inflater.inflate(R.layout.fragment_read_news, null);

        initList(inflater);
        initListFooterView(inflater);

        mWidgetLoadingView = (LoadingView) mLayoutView.findViewById(R.id.loadingview_read_list_news);
        mWidgetFailedView = (NetErrorView) mLayoutView.findViewById(R.id.failedview_read_list_news);
        mWidgetFailedView.setOnRefreshClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // On a subscribed subchannel showing the no-city style set by onEmpty, the retry
                // button opens the city chooser. In every other case it retries the pull-down
                // load.
                if(mChannelEntity.isSubscribeSubchannel() && mWidgetFailedView.getStyle() == NetErrorView.STYLE_NO_CITY_CHANNEL_DATA){
                    ChooseCityActivity.gotoActivityForResult(ReadNewsFragment.this, REQUEST_CODE_CHOOSE_CITY);
                } else {
                    loadPullDownData();
                }
            }
        });

        // The loading view stays up until initListDataIfEmpty or a load callback switches to
        // content or failure.
        showView(VIEW_LOADING);
    }

    private void initList(LayoutInflater inflater)
    {

        mRefreshView = (PullToRefreshListView) mLayoutView.findViewById(R.id.ptr_read_list_news);
        mLvNews = mRefreshView.getRefreshableView();
        // Forces the pull-to-refresh widget into its completed state before any listener is
        // attached.
        mRefreshView.onRefreshComplete();//先强制设置为完成状态

        // The banner header goes in before setAdapter; on older Android versions a ListView
        // accepts header views only before its adapter is set.
        addADHeader(inflater);

        // Starts with an empty list. The real mNewsList is bound later through setList.
        mAdapter = new NewsAdapter(getActivity(), new ArrayList<ReadItem>());
        mLvNews.setAdapter(mAdapter);

        mRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<SListView> refreshView)
            {
                AnalyticsHelper.onEventWithValue("home_pull_down_refresh", "channel_name", mChannelEntity.getName());
                // A pull that arrives while a refresh or load-more is already running is ignored.
                // The indicator is still completed so it does not keep spinning.
                if (!mDataLoader.isRefreshing() && !mDataLoader.isLoadingMore()) {
                    loadPullDownData();
                } else {
                    mRefreshView.onRefreshComplete();
                }
            }
        });

        mRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible()
            {
                // Reaching the last item starts a load-more, unless one is already in progress.
                if(!mDataLoader.isLoadingMore()){
                    AnalyticsHelper.onEventWithValue("home_page_turnning", "channel_name", mChannelEntity.getName());
                    loadPullUpData();
                }
            }
        });

        mRefreshView.addOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While flinging, the image cache is told to exit tasks early. Once scrolling
                // stops, the items now on screen are prefetched.
                ImageCacheManager.getInstance().setExitTasksEarly(scrollState == SCROLL_STATE_FLING);
                if (scrollState == SCROLL_STATE_IDLE) {
                    downloadCurrentViewItemData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });

        mAdapter.setNewsAdapterListener(new NewsAdapter.NewsAdapterListener() {

            @Override
            public void onArticleClick(int position, NewsEntity news)
            {
                openArticle(news);
            }

            @Override
            public void onCardClick(int position, SubjectItem subjectItem)
            {
                SubjectInfo subjectInfo = subjectItem.getSubjectInfo();
                // Only cards with a non-empty open link navigate. The open type picks the scheme
                // handler, and the link is parsed into it.
                if (subjectInfo != null && !TextUtils.isEmpty(subjectInfo.getOpenLink())) {
                    SchemeIntent schemeIntent = SchemeFactory.create(subjectInfo.getOpenType());
                    schemeIntent.parseString(subjectInfo.getOpenLink());
                    HealthScheme.gotoActivity(ReadNewsFragment.this, schemeIntent, 0);
                    AnalyticsHelper.onEvent("home_topiccard_more");
                }
            }

            @Override
            public void onCardArticleClick(int position, int index, SubjectItem subjectItem, NewsEntity news)
            {
                openArticle(news);
                AnalyticsHelper.onEvent("home_topiccard_article");
            }
            
            // Items that ReadItemUtils does not consider displayable are ignored. Otherwise the
            // item is marked read in memory and the list is redrawn. The read flag is saved to
            // ArticleDao on a background task. Type 3 items open through the scheme handler; all
            // others open ReadDetailActivity.
            private void openArticle(final NewsEntity entity) {

                if (ReadItemUtils.isDisplayable(entity)) {
                    entity.setReadState(1);
                    mAdapter.notifyDataSetChanged();

                    LocalAsync.execute(new Runnable() {
                        public void run()
                        {
                            ArticleDao.setReadState(entity.getLink(), true);
                        }
                    });

                    if (entity.getType() == 3) {
                        SchemeIntent schemeIntent = SchemeFactory.create(entity.getOpenType());
                        schemeIntent.parseString(ReadItemUtils.getSchemeTarget(entity));
                        HealthScheme.gotoActivity(ReadNewsFragment.this, schemeIntent, 0);
                    } else {
                        ReadDetailActivity.gotoActivity(mMainActivity, entity, ReadSource.Channel);
                    }
                }
            }
        });
    }

    /**
     * 下载当前可见条目及其后几条的文章内容，用于离线阅读
     */
    private void downloadCurrentViewItemData() {
        // Does nothing for an empty list, or when the first visible position lies outside the
        // list.
        if (CollectionUtils.isNotEmpty(mNewsList) && mLvNews.getFirstVisiblePosition() >= 0
                && mLvNews.getFirstVisiblePosition() < mNewsList.size()) {

            // Covers two rows past the last visible position, capped at the list size so the loop
            // never indexes past the end.
            int bottom = mLvNews.getLastVisiblePosition() + 2;
            if (bottom >= mNewsList.size()) {
                bottom = mNewsList.size();
            }

            // ListView positions include headers, so the start subtracts the header count and is
            // never allowed below 0. Example: 2 headers, first visible 3, last visible 6, 20
            // items: i runs from 1 to 7.
            for (int i = Math.max(mLvNews.getFirstVisiblePosition() - mListHeaderCount, 0); i < bottom; i++) {
                ReadItem readItem = mNewsList.get(i);
                if (readItem instanceof NewsEntity) {
                    downloadNewsEntity((NewsEntity) mNewsList.get(i));
                } else if (readItem instanceof SubjectItem) {
                    // A topic card prefetches every article it contains.
                    List<NewsEntity> articleList = ((SubjectItem) mNewsList.get(i)).getArticles();
                    if (CollectionUtils.isNotEmpty(articleList)) {
                        for (NewsEntity entity : articleList) {
                            downloadNewsEntity(entity);
                        }
                    }
                }
            }
        }
    }
    
    private void downloadNewsEntity(NewsEntity news) {

        // Items without an open link are skipped.
        if(news != null && !TextUtils.isEmpty(news.getOpenLink())) {
            OfflineProviders.getFetcher().fetch(mMainActivity, news.getOpenLink(), false, null);
        }
    }

    private void addADHeader(LayoutInflater inflater)
    {
        final ChannelEntity channelEntity = mChannelEntity;
        // Only fixed channels show the banner, and only while the config has a banner that has not
        // expired.
        if (channelEntity.isFixed()) {
            final HomeBannerConfig banner = ConfigManager.getInstance().getHomeBanner();
            if (banner != null && !banner.isExpired()) {
                final View headerView = inflater.inflate(R.layout.layout_read_list_ad_header, null);
                final RecyclingImageView thumbImageView = (RecyclingImageView) headerView
                        .findViewById(R.id.iv_read_list_ad_head_thumble);
                final SImageView closeImageView = (SImageView) headerView
                        .findViewById(R.id.iv_read_list_ad_head_close);
                setAdHeaderImage(banner, thumbImageView);
                thumbImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        // The banner type is parsed as a decimal integer to pick the scheme
                        // handler; the banner's result string is the target.
                        SchemeIntent schemeIntent = SchemeFactory.create(Integer.parseInt(banner.getType()));
                        schemeIntent.parseString(banner.getResult());
                        HealthScheme.gotoActivity(ReadNewsFragment.this, schemeIntent, 0);
                        AnalyticsHelper.onEventWithValue("home_banner", "channel_name", channelEntity.getName());
                    }
                });
                closeImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        ConfigManager.getInstance().updateStartPageFlag(true);
                        // The header count is lowered together with removing the header, so that
                        // prefetch indices still line up with mNewsList.
                        mLvNews.removeHeaderView(headerView);
                        mListHeaderCount--;
                        AnalyticsHelper.onEventWithValue("home_banner_close", "channel_name", channelEntity.getName());
                    }
                });
                addListHeader(headerView);
            }

        }
    }
    
    private void setAdHeaderImage(HomeBannerConfig banner, RecyclingImageView imageView) {
        final String imageUrl = banner.getPicUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            // An empty picture URL leaves the image view untouched.
            ImageCacheManager.getInstance().load(imageUrl, imageView);
        }
    }

    protected void addListHeader(View headerView)
    {
        // The header is added as selectable. The count goes up so that position-to-index mapping
        // accounts for it.
        mLvNews.addHeaderView(headerView, null, true);
        mListHeaderCount++;
    }

    private void initListDataIfEmpty()
    {
        // Only fills an empty list. The cache in ReadDataManager, keyed by channel key, is tried
        // first, then local storage.
        if (!CollectionUtils.isNotEmpty(mNewsList)) {
            mNewsList = mDataCenter.getStreams(mChannelEntity.getChannelKey());
            if (CollectionUtils.isNotEmpty(mNewsList)) {
                mAdapter.setList(mNewsList);
                showView(VIEW_CONTENT);
            } else {

                // A new empty list goes to loadFromLocal. The callback's result, with date headers
                // added, then replaces it.
                mNewsList = new ArrayList<ReadItem>();
                mDataLoader.loadFromLocal(mNewsList, mChannelEntity, new ReadDataSource.LocalDataCallback() {

                    @Override
                    public void onLocalLoaded(ArrayList<ReadItem> newsList)
                    {
                        if (CollectionUtils.isNotEmpty(newsList)) {
                            // The list with date headers becomes mNewsList and is also what gets
                            // stored in the stream cache.
                            mNewsList = ReadItemUtils.addDateHeaders(newsList);
                            mAdapter.setList(mNewsList);
                            showView(VIEW_CONTENT);
                            mDataCenter.putStreams(mChannelEntity.getChannelKey(), mNewsList);
                        }

                        //当前频道且尚未从网络加载过数据时，自动刷新
                        if (isFocus() && !mIsInitDataFromNet) {
                            // Only the refresh view is put into its refreshing state. An empty
                            // local result leaves the loading view up.
                            mRefreshView.setRefreshing(true);
                        }
                    }
                });
            }
        }
    }

    private boolean isFocus()
    {
        // Returns false when ReadListFragment has no current channel. Otherwise it compares using
        // isSameChannel rather than by identity.
        return getReadListFragment().getCurrentChannelEntity() != null
                && getReadListFragment().getCurrentChannelEntity().isSameChannel(mChannelEntity);
    }

    protected ReadListFragment getReadListFragment()
    {
        return mMainActivity.getReadListFragment();
    }

    public void refreshPullDownData()
    {
        // Puts the pull-to-refresh view into its refreshing state. resetChannelData and the footer
        // click both use it.
        mRefreshView.setRefreshing(true);
    }

    /**
     * 如果还未从网络更新过数据，或者列表为空，就发起一次刷新。
     */

    public void refreshDataIfNecessary()
    {
        // Acts when this channel has never loaded from the network, or when its list is empty. The
        // argument passed is whether the list has items.
        if (!mIsInitDataFromNet || CollectionUtils.isEmpty(mNewsList)) {
            mRefreshView.setRefreshing(CollectionUtils.isNotEmpty(mNewsList));
        }
    }

    private boolean checkIfPullDownTooFast()
    {
        boolean intervalTooShort = false;
        final long curTime = System.currentTimeMillis();
        // An empty list is always allowed to refresh. Otherwise 3000 ms must have passed since the
        // last accepted refresh, and Math.abs treats a clock set backwards the same way. Example:
        // last 100,000, now 101,500 gives 1,500 ms, so the refresh is rejected and the window
        // still counts from 100,000.
        if (!CollectionUtils.isNotEmpty(mNewsList) || Math.abs(curTime - mLastRefreshTime) >= 3000) {
            mLastRefreshTime = curTime;
        } else {
            intervalTooShort = true;
            // A rejected pull completes the indicator and shows the "too often" toast 10 ms later.
            mhandler.postDelayed(new Runnable() {
                public void run()
                {
                    endRefresh();
                    getReadListFragment().showRefreshResultToast(R.string.read_list_refresh_too_often, false);
                }
            }, 10);
        }
        return intervalTooShort;
    }

    private void loadPullUpData()
    {
        // The footer shows its loading state before the request starts. Each callback below
        // changes the footer again.
        mListFooter.showLoading();
        mDataLoader.loadMore(mNewsList, mChannelEntity, new ReadDataSource.LoadMoreCallback() {
            
            @Override
            public void onNoNewData(int reason)
            {
                // Results that arrive after the host activity has finished or been destroyed
                // change no views.
                if (!isActivityFinishOrDestroy()) {
                    // Every reason is handled as success, so the list and cache are refreshed; the
                    // reason only changes the log line.
                    setLoadDataSuccessedUI();
                    if (reason == 1) {
                        SogouLog.infoWithTag("readlist", "上翻 onLoadDataFromDb -> PULLUP_DB_CONTINUITY_STREAMID");
                    } else if (reason == 2) {
                        SogouLog.infoWithTag("readlist", "上翻 onLoadDataFromDb -> PULLUP_DB_INCONTINUITY_STREAMID_AND_NET_NODATA");
                    } else if (reason == 3) {
                        SogouLog.infoWithTag("readlist", "上翻 onLoadDataFromDb -> PULLUP_DB_INCONTINUITY_STREAMID_AND_NET_NODATA");
                    }
                }
            }
            
            @Override
            public void onLoadSuccess()
            {
                if (!isActivityFinishOrDestroy()) {
                    setLoadDataSuccessedUI();
                    SogouLog.infoWithTag("readlist", "上翻 onLoadDataFromNet -> onLoadDataFromNet");
                }
            }
            
            @Override
            public void onLoadFailed(int reason)
            {
                if (!isActivityFinishOrDestroy()) {
                    // Reasons 1 and 2 leave a retry footer. Reason 3 shows the empty footer and a
                    // network failure toast. Any other value changes nothing.
                    if (reason == 2) {
                        mListFooter.showTryRefresh();
                        SogouLog.infoWithTag("readlist", "上翻 nodata -> PULLUP_NODATA_NET_SUCCESS_ALLREADY_IN_LIST");
                    } else if (reason == 1) {
                        mListFooter.showTryRefresh();
                        SogouLog.infoWithTag("readlist", "上翻 nodata -> PULLUP_NODATA_NET_SUCCESS_DB_NODATA");
                    } else if (reason == 3) {
                        mListFooter.showEmpty();
                        getReadListFragment().showRefreshResultToast(R.string.network_refresh_fail, false);
                        SogouLog.infoWithTag("readlist", "上翻 nodata -> PULLUP_NODATA_NET_FAILED_DB_NODATA");
                    }
                }
            }
        });
    }
    
    /**
     * 数据加载结束停止动画，更新界面
     */
    private void loadPullDownData()
    {
        // The full-screen loading view appears only when there is nothing to show. Otherwise the
        // existing list stays visible during the refresh.
        if (CollectionUtils.isEmpty(mNewsList)) {
            showView(VIEW_LOADING);
        }

        if (!checkIfPullDownTooFast()) {
            // The data source receives the current list. The callbacks then publish mNewsList
            // through setLoadDataSuccessedUI.
            final List<ReadItem> currentData = mNewsList;
            mDataLoader.refresh(currentData, mChannelEntity, new ReadDataSource.RefreshCallback() {
                
                @Override
                public void onUpdated(int newDataCount, boolean continuityStreamId)
                {
                    if (!isActivityFinishOrDestroy()) {
                        // The indicator stops before the UI updates, and endRefresh also notifies
                        // the refresh listener.
                        endRefresh();
                        mIsInitDataFromNet = true;// 已经从网络加载到数据，可以置为true了
                        setLoadDataSuccessedUI();
                        getReadListFragment().showRefreshResultToast(
                                getString(R.string.read_list_refresh_succ, newDataCount), true, mChannelEntity);
                        SogouLog.infoWithTag("readlist", "下拉 onLoadData -> newDataCount = " + newDataCount + ", continuityStreamId ? " + continuityStreamId);
                    }
                }
                
                @Override
                public void onFailed()
                {
                    if (!isActivityFinishOrDestroy()) {
                        endRefresh();
                        getReadListFragment().showRefreshResultToast(R.string.read_list_net_error, false, mChannelEntity);
                        // The full-screen error appears only when the list is empty. A non-empty
                        // list keeps its content and gets only a toast.
                        if (CollectionUtils.isEmpty(mNewsList)) {
                            mWidgetFailedView.setNetErrorStyle();
                            showView(VIEW_FAILED);
                        }
                        SogouLog.infoWithTag("readlist", "下拉 onLoadFailed");
                    }
                }
                
                @Override
                public void onEmpty()
                {
                    if (!isActivityFinishOrDestroy()) {
                        endRefresh();
                        if (CollectionUtils.isEmpty(mNewsList)) {
                            // The no-city style on a subscribed subchannel later makes the retry
                            // button open the city chooser (see initView).
                            if (mChannelEntity.isSubscribeSubchannel()) {
                                mWidgetFailedView.setNoCityChannelDataErrorStyle();
                            } else {
                                mWidgetFailedView.setNoChannelDataErrorStyle();
                            }
                            showView(VIEW_FAILED);
                            SogouLog.infoWithTag("readlist", "下拉 onLoadNodata - > 频道无数据");
                        } else {
                            getReadListFragment().showRefreshResultToast(R.string.read_list_refresh_no_data_no, true, mChannelEntity);
                            SogouLog.infoWithTag("readlist", "下拉 onLoadNodata -> 没有更新");
                        }
                    }
                }
            });
        }
    }

    /**
     * 展示加载界面、内容数据界面还是错误界面
     * 
     * @param viewState
     */
    private void showView(int viewState)
    {

        // Any other value leaves every view as it is.
        switch (viewState) {
            case VIEW_LOADING:
                mWidgetLoadingView.setVisibility(View.VISIBLE);
                mWidgetFailedView.setVisibility(View.GONE);
                // The list is made INVISIBLE rather than GONE while the loading view is shown.
                mRefreshView.setVisibility(View.INVISIBLE);
                break;
            case VIEW_FAILED:
                mWidgetFailedView.setVisibility(View.VISIBLE);
                mWidgetLoadingView.setVisibility(View.GONE);
                mRefreshView.setVisibility(View.INVISIBLE);
                break;
            case VIEW_CONTENT:
                mWidgetFailedView.setVisibility(View.GONE);
                mWidgetLoadingView.setVisibility(View.GONE);
                mRefreshView.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }

    private void endRefresh()
    {
        mRefreshView.onRefreshComplete();
        if (mRefreshStatusChangeListener != null) {
            // The listener is told which channel finished, whether the refresh ended in success,
            // failure, emptiness or the too-fast rejection.
            mRefreshStatusChangeListener.onComplete(mChannelEntity);
        }
    }

    public interface RefreshStatusChangeListener {

        public void onComplete(ChannelEntity channel);
    }

    public NetErrorView getFailView()
    {
        return mWidgetFailedView;
    }

    public PullToRefreshListView getRefreshListView()
    {
        return mRefreshView;
    }

    private void setLoadDataSuccessedUI()
    {
        // Order matters: show the list, store mNewsList in the stream cache, bind it to the
        // adapter, then prefetch what is now on screen.
        showView(VIEW_CONTENT);
        mDataCenter.putStreams(mChannelEntity.getChannelKey(), mNewsList);
        mAdapter.setList(mNewsList);
        downloadCurrentViewItemData();
    }

    private void initListFooterView(LayoutInflater inflater)
    {
        mListFooter = new LoadMoreView(getActivity());
        mLvNews.addFooterView(mListFooter.getRootView());
        mListFooter.getRootView().setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // Ignored while a load-more runs. When the data source reports no more data, the
                // click tries load-more again; otherwise it starts a pull-down refresh.
                if (!mDataLoader.isLoadingMore()) {
                    if (mDataLoader.isNoMoreData()) {
                        ReadNewsFragment.this.loadPullUpData();
                    } else {
                        ReadNewsFragment.this.refreshPullDownData();
                    }
                }
            }
        });
        mListFooter.showInit();
    }

    public RefreshStatusChangeListener getRefreshStatusChangeListener()
    {
        return mRefreshStatusChangeListener;
    }

    public void setRefreshStatusChangeListener(RefreshStatusChangeListener listener)
    {
        mRefreshStatusChangeListener = listener;
    }

    public void removeUninterestedNews()
    {
        // Runs only with a non-empty list and pending read records. Items are matched with
        // List.contains, so NewsEntity equality decides which ones go.
        if (CollectionUtils.isNotEmpty(mNewsList) && ReadRecordStore.getInstance().hasRecords()) {

            List<NewsEntity> records = ReadRecordStore.getInstance().getRecords();
            int len = records.size();
            List<String> links = new ArrayList<String>();
            NewsEntity news;
            for (int i = 0; i < len; i++) {
                news = records.get(i);
                if (mNewsList.contains(news)) {
                    // Only the links of removed items are collected, and only those are deleted
                    // from NewsCacheDao for this channel.
                    mNewsList.remove(news);
                    links.add(news.getLink());
                }
            }

            NewsCacheDao.removeNews(links, mChannelEntity);
            // The records are cleared even when none of them matched this channel's list.
            ReadRecordStore.getInstance().clearRecords();
            // An emptied list is not written to the stream cache, but the adapter still receives
            // it.
            if (mNewsList.size() > 0) {
                mDataCenter.putStreams(mChannelEntity.getChannelKey(), mNewsList);
            }
            mAdapter.setList(mNewsList);
        }
    }

    public ChannelEntity getChannelEntity()
    {
        return mChannelEntity;
    }

    public void resetChannelData()
    {
        SogouLog.debug("resetChannelData.");
        // ReadListFragment gets the new sub id and name first. Then the list is emptied and a
        // fresh refresh starts.
        getReadListFragment().updateCurrentChannelSubidAndName(mChannelEntity);
        clearListView();
        refreshPullDownData();
    }
    
    protected void clearListView() {
        mAdapter.setList(null);
        // Cleared in place, so every holder of this reference sees an empty list.
        mNewsList.clear();//清空旧数据
    }
}
