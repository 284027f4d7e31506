/*
 * Hosts the reading home screen: a horizontal channel bar, a ViewPager with one ReadNewsFragment
 * per channel, an expandable ChannelView for managing channels, loading and failure views, and a
 * short refresh-result hint. The channel list lives in the ReadDataManager singleton. It is used
 * directly when already filled; otherwise it is loaded from the database on a background task and
 * then, depending on the upload flag, either uploaded or replaced by a network fetch.
 * mCurrentChannelEntity is the shared selection: page changes, channel-view clicks, saved state
 * and setCurrentChannel update it, and the bar and pager are kept on its index. EventBus delivery
 * is active only between onStart and onStop.
 */
package com.evrovan.health.read.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.BaseFragment;
import com.evrovan.health.app.DebugActivity;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.app.StartupTimer;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.AppFlags;
import com.evrovan.health.base.adapter.ChannelDynamicIntroAdapter;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.HttpErrorHandler;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.widget.ChannelView;
import com.evrovan.health.base.widget.FragmentStatePagerAdapterEx;
import com.evrovan.health.base.widget.LoadingView;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.drag.DynamicGridView;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.ChannelListEntity;
import com.evrovan.health.read.entity.SearchRecommendEntity;
import com.evrovan.health.read.holders.EmptyMarker;
import com.evrovan.health.read.widget.ChannelHorizontalScrollView;
import com.evrovan.health.search.RecommandWordStore;
import com.evrovan.health.utils.AppUtils;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.SLinearLayout;
import com.evrovan.widget.STextView;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.imagecache.ImageCacheManager;
import com.taltevel.common.util.CollectionUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReadListFragment extends BaseFragment implements ReadNewsFragment.RefreshStatusChangeListener {
    /**
     * Three thousand milliseconds, the same span for which showRefreshResultToast keeps the hint
     * visible.
     */
    public static final int DELAY_TIME_3000 = 3000;
    private static final int DELAY_TIME_300 = 300;
    private static final int DELAY_TIME_600 = 600;
    private static final String KEY_GETSUBBEFORECHANNELFROMNET = "getSubBeforeChannelFromNet";
    private static final String KEY_HEADERTOP = "headertop";
    /**
     * Bundle key for whether the channel view stub was inflated; onSaveInstanceState writes it and
     * onCreateView reads it back to inflate again.
     */
    private static final String KEY_IS_CHANNELVIEW_INFLATE = "isChannelViewInflate";
    /**
     * True while the expand or close animation of the channel bar runs; the switch button ignores
     * taps while it is set, so a toggle cannot start in the middle of an animation.
     */
    private boolean isAnimationing;
    private Animation mChannelBarLeftAnimationWhenChannelClose;
    private Animation mChannelBarLeftAnimationWhenChannelExpand;
    private Animation mChannelBarRightSwitchBtnDown2UpAnimation;
    private Animation mChannelBarRightSwitchBtnUp2DownAnimation;
    private SImageButton mChannelExpandOrCloseBtn;
    private DynamicGridView mChannelGuideDynamicGridView;
    private View mChannelGuideView;
    private ChannelHorizontalScrollView mChannelHorizontalScrollBar;
    private ChannelView mChannelView;
    /**
     * The selected channel, shared by every path that moves the bar or pager; it may be null until
     * arguments or saved state provide one, and findItem re-resolves it against the manager's
     * list.
     */
    private ChannelEntity mCurrentChannelEntity;
    /**
     * Cached page fragment for the current channel, refreshed on page selection and after a
     * network update; refreshCurrentChannelData looks it up again only when it is null.
     */
    private ReadNewsFragment mCurrentFragment;
    private ReadDataManager mDataCenter;
    private SLinearLayout mLlChannelBarLeft;
    private MainActivity mMainActivity;
    private ViewPager mNewsListViewPager;
    private MyPagerAdapter mPagerAdapter;
    private View mRlChannelBar;
    private View mRootView;
    private STextView mStatusHintView;
    private Animation mTvRefreshAnim;
    private NetErrorView mWidgetFailedView;
    private LoadingView mWidgetLoadingView;
    private SImageButton rightTopChannelCover;
    private SImageView shadow;
    /**
     * Background colour used for the refresh hint on success; failures use a drawable instead.
     */
    private int mColorStatusHintSuccess = Color.parseColor("#ccbde5d0");
    /**
     * Created with the thread that builds the fragment, so its delayed runnables (hint hiding,
     * channel bar reset, intro display) run on that same thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Cleared at the end of each onResume.
     */
    private boolean mIsFirstResume = true;
    /**
     * Becomes true once the ViewStub has been inflated and is saved across recreation, so a
     * restored fragment inflates the channel view again.
     */
    private boolean mIsChannelViewInflate = false;
    /**
     * Guards initChannelViewIfNessesary, because a ViewStub can be inflated only once.
     */
    private boolean mIsChannelViewInited = false;

    /**
     * Registering here and unregistering in onStop limits delivery of the onEvent handlers to the
     * started state.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Carries no data; receiving it makes onEvent rebuild the channel view, bar and pager from the
     * data manager.
     */
    public static class ChannelListUpdatedEvent {
    }

    /**
     * The host activity is cast to MainActivity, so attaching this fragment to any other activity
     * throws a ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        mDataCenter = ReadDataManager.getInstance();
        super.onCreate(savedInstanceState);
        SogouLog.debug("tracer", "Read onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_read_list, null, false);
        // Views must be looked up before the saved state is read, because
        // initChannelViewIfNessesary uses mLlChannelBarLeft and the activity's ViewStub.
        initView();
        if (savedInstanceState != null) {
            savedInstanceState.getInt(KEY_HEADERTOP);
            mIsChannelViewInflate = savedInstanceState.getBoolean(KEY_IS_CHANNELVIEW_INFLATE);
            // Restores the channel view only when it had been inflated before; otherwise it stays
            // lazy until the switch button is tapped.
            if (mIsChannelViewInflate) {
                initChannelViewIfNessesary();
            }
        }
        return this.mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes.
            mCurrentChannelEntity = (ChannelEntity) savedInstanceState.getSerializable("jump_mainactivity_channel");
        } else {
            // A new instance needs arguments, because getArguments() is dereferenced; if the key
            // is missing, the current channel starts as null.
            mCurrentChannelEntity = (ChannelEntity) this.getArguments().getSerializable("jump_mainactivity_channel");
        }
        SogouLog.debug("onActivityCreated channel = " + (mCurrentChannelEntity != null ? mCurrentChannelEntity.getName() : null));

        // When the manager already holds channels, the UI is built at once with the delayed pager
        // refresh; otherwise the database load runs and then decides between upload and network
        // fetch.
        if (CollectionUtils.isNotEmpty(mDataCenter.getItems())) {
            refreshChannelListSuccUI(true);
        } else {
            initChannelDataFromDB();
        }
    }

    /**
     * Reports the channel page view (with an empty map when no channel is set), lets the visible
     * page drop uninterested news, then sends the home event and the startup timer report.
     */
    @Override
    public void onResume() {
        super.onResume();

        HashMap<String, String> map = new HashMap<String, String>();
        if (mCurrentChannelEntity != null) {
            map.put("channel_name", mCurrentChannelEntity.getName());
        }
        AnalyticsHelper.onEventWithParams("home_channel_pv", map);

        ReadNewsFragment fragment = this.getCurrentFragment();
        if (fragment != null) {
            fragment.removeUninterestedNews();
        }

        mIsFirstResume = false;
        AnalyticsHelper.onEvent("home");
        StartupTimer.getInstance().checkAndReport();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        SogouLog.debug("ReadListFragment -> onDetach.");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ChannelEntity must be Serializable, since onActivityCreated casts the same key back.
        outState.putSerializable("jump_mainactivity_channel", mCurrentChannelEntity);
        outState.putBoolean(KEY_IS_CHANNELVIEW_INFLATE, mIsChannelViewInflate);
        SogouLog.debug("onSaveInstanceState -> mCurrentChannelEntity = " + (mCurrentChannelEntity != null ? mCurrentChannelEntity.getName() : null));
    }

    /**
     * Rebuilds the bar and then the pager immediately (no 300 ms delay) around the current
     * channel.
     */
    public void onEvent(EmptyMarker emptyMarker) {
        updateChannelBarAndFragment(mCurrentChannelEntity, false);
    }

    /**
     * Copies the sub id and name of the given channel into the current channel and refocuses the channel bar.
     *
     * @param currentChannel channel carrying the new sub id and name
     */
    public void updateCurrentChannelSubidAndName(ChannelEntity currentChannel) {
        if (currentChannel != null) {
            // The argument is checked for null but the current channel is not, so this requires
            // mCurrentChannelEntity to be set; the entity is changed in place rather than
            // replaced.
            mCurrentChannelEntity.setSubId(currentChannel.getSubId());
            mCurrentChannelEntity.setName(currentChannel.getName());

            mChannelHorizontalScrollBar.updateChannelSubIdAndName(currentChannel);
            mChannelHorizontalScrollBar.setFocus(currentChannel.getName());
        }
    }

    /**
     * Requires a non-null current channel.
     */
    public void reFocusCurrentChannel() {
        mChannelHorizontalScrollBar.setFocus(mCurrentChannelEntity.getName());
    }

    /**
     * Defaults to smooth scrolling of the bar.
     */
    private void updateChannelBarAndFragment(ChannelEntity currentChannel, boolean isFullUpdate) {
        updateChannelBarAndFragment(currentChannel, isFullUpdate, true);
    }

    private void updateChannelBarAndFragment(ChannelEntity currentChannel, boolean isFullUpdate, boolean isScrollSmooth) {
        // The index is taken before the list is pushed into the bar; -1 means the channel is not
        // in the list, and both the bar and the pager then fall back to position 0.
        int index = mDataCenter.indexOf(currentChannel);
        mChannelHorizontalScrollBar.setChannelList(mDataCenter.getItems());
        mChannelHorizontalScrollBar.notifyDataSetChanaged();
        if (index >= 0) {
            mChannelHorizontalScrollBar.setFocus(index, isScrollSmooth);
        } else {
            mChannelHorizontalScrollBar.setFocus(0, isScrollSmooth);
        }

        // A full update defers the pager refresh by 300 ms on a new Handler; otherwise it runs
        // right away. Example: channel at index 3 with isFullUpdate true focuses the bar on 3 now
        // and moves the pager to 3 after the delay.
        if (isFullUpdate) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int tmpIndex = index == -1 ? 0 : index;
                    notifyPagerAdapter(tmpIndex);
                }
            }, 300L);

        } else {
            int tmpIndex = index == -1 ? 0 : index;
            notifyPagerAdapter(tmpIndex);
        }
    }

    /**
     * setItems copies the manager's list into the adapter; because getItemPosition returns
     * POSITION_NONE, notifyDataSetChanged makes the pager rebuild its pages before the current
     * item is set.
     */
    private void notifyPagerAdapter(int index) {
        mPagerAdapter.setItems(mDataCenter.getItems());
        mPagerAdapter.notifyDataSetChanged();

        if (index >= 0 && mNewsListViewPager != null) {
            SogouLog.debug("setCurrentItem 5. index : " + index);
            mNewsListViewPager.setCurrentItem(index);
        }
    }

    /**
     * findItem re-resolves the current channel against the manager's list before indexOf is used;
     * isFullAddAdapter picks the delayed pager refresh.
     */
    public void refreshChannelListSuccUI(boolean isFullAddAdapter) {
        SogouLog.debug("refreshChannelListSuccUI.");
        this.mWidgetLoadingView.setVisibility(View.GONE);
        this.mWidgetFailedView.setVisibility(View.GONE);

        mCurrentChannelEntity = mDataCenter.findItem(mCurrentChannelEntity);
        updateChannelBarAndFragment(mCurrentChannelEntity, isFullAddAdapter);
    }

    private void setChannelListFailedUI() {
        // The failure view appears only when there are no channels at all; with channels already
        // shown, a failed fetch leaves the existing pages unchanged.
        if (CollectionUtils.isEmpty(mDataCenter.getItems())) {
            this.mWidgetLoadingView.setVisibility(View.GONE);
            this.mWidgetFailedView.setVisibility(View.VISIBLE);
        }
    }

    private void initSearchRecommandWords() {
        // Hot search tags replace the stored recommendation words on success; on failure the
        // previous words stay.
        Services.getDataService().fetchHotTags(this.mMainActivity, new ResultCallback<SearchRecommendEntity>() {
            @Override
            public void onSuccess(SearchRecommendEntity recommend) {
                RecommandWordStore.replaceAll(recommend.getHotTags());
            }

            @Override
            public void onFailure(FailedInfo info) {
            }
        });
    }

    private void initChannelViewIfNessesary() {
        // Both flags are checked because the stub removes itself from the hierarchy when inflated,
        // so a second lookup by id would find nothing.
        if ((!mIsChannelViewInited) && (this.mChannelView == null)) {
            // The stub is looked up in the activity's layout, not in mRootView, so it must already
            // be part of the activity's content.
            mChannelView = ((ChannelView) ((ViewStub) getActivity().findViewById(R.id.viewstub_read_list_channelview)).inflate().findViewById(R.id.widget_main_channel_view));

            // Set as soon as the stub is inflated, so onSaveInstanceState records it.
            mIsChannelViewInflate = true;
            mChannelView.setChannelTopBar(this.mLlChannelBarLeft);
            mChannelView.setChannelViewStatusChangeListener(new ChannelView.ChannelViewStatusListener() {
                @Override
                public void onExpand() {
                    AnalyticsHelper.onEvent("home_channel_select");
                    handleChannelViewExpandEvent();
                }

                @Override
                public void onChannelChanged(ChannelEntity entity, boolean needUpdate) {
                    SogouLog.debug("onChannelItemSelected.");
                    handleChannelViewItemClick(entity, needUpdate);

                    // After the selection is handled, this leaves the bar in the same state as the
                    // end of the close animation: left bar and cover hidden, shadow shown, switch
                    // icon restored.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLlChannelBarLeft.setVisibility(View.GONE);
                            mLlChannelBarLeft.clearAnimation();
                            rightTopChannelCover.setVisibility(View.GONE);
                            rightTopChannelCover.clearAnimation();
                            shadow.setVisibility(View.VISIBLE);
                            mChannelExpandOrCloseBtn.setImageResource(R.drawable.read_channel_more_selecter);
                        }
                    }, 300L);
                }

                @Override
                public void onCollapse() {
                    handleChannelViewCloseEvent();
                }
            });

            mIsChannelViewInited = true;
        }
    }

    /**
     * Refills the channel view with the current list and selection, fades in the cover and left
     * bar, and rotates the switch button. isAnimationing spans from the start to the end of the
     * fade. The listener is set on a shared Animation object, so each expansion replaces the
     * previous one.
     */
    private void handleChannelViewExpandEvent() {
        mChannelView.reset();
        mChannelView.setData(mDataCenter.getItems(), mCurrentChannelEntity);
        rightTopChannelCover.startAnimation(this.mChannelBarLeftAnimationWhenChannelExpand);
        mLlChannelBarLeft.startAnimation(this.mChannelBarLeftAnimationWhenChannelExpand);
        mChannelBarLeftAnimationWhenChannelExpand.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mLlChannelBarLeft.setVisibility(View.VISIBLE);
                rightTopChannelCover.setVisibility(View.VISIBLE);
                shadow.setVisibility(View.INVISIBLE);
                isAnimationing = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mChannelExpandOrCloseBtn.setImageResource(R.drawable.read_channel_more_ic01);
                isAnimationing = false;
            }
        });
        mChannelExpandOrCloseBtn.startAnimation(this.mChannelBarRightSwitchBtnUp2DownAnimation);
        // The intro is tried 600 ms later and only if the activity is still alive, the view is
        // still expanded and the preference still asks for it; the grid shows the first two
        // channels from getIntroArrays.
        if (AppPrefs.getInstance().isChannelManagerPageIntro(true)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mMainActivity.isFinishOrDestroy()) {
                        if ((ChannelView.isExpand()) && (AppPrefs.getInstance().isChannelManagerPageIntro(true))) {
                            if (mChannelGuideDynamicGridView != null) {
                                ChannelDynamicIntroAdapter channelDynamicIntroAdapter = new ChannelDynamicIntroAdapter(mMainActivity, getIntroArrays(), 4);
                                mChannelGuideDynamicGridView.setAdapter(channelDynamicIntroAdapter);
                            }
                            if (mChannelGuideView != null) {
                                mChannelGuideView.setVisibility(View.VISIBLE);
                                mChannelGuideView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mChannelGuideView != null) {
                                            mChannelGuideView.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                        // Cleared even when the intro was not shown because the view had collapsed
                        // in the meantime.
                        AppPrefs.getInstance().setChannelManagerPageIntro(false);
                    }
                }
            }, 600L);
        }
    }

    /**
     * Fades out the cover and left bar; at the end they are hidden and their animations cleared,
     * the shadow returns and the switch icon is restored. The switch button rotates back, and the
     * intro preference is cleared so a later expansion does not show it.
     */
    private void handleChannelViewCloseEvent() {
        SogouLog.debug("handleChannelViewCloseEvent.");

        rightTopChannelCover.startAnimation(this.mChannelBarLeftAnimationWhenChannelClose);
        mLlChannelBarLeft.startAnimation(this.mChannelBarLeftAnimationWhenChannelClose);
        mChannelBarLeftAnimationWhenChannelClose.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimationing = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLlChannelBarLeft.clearAnimation();
                mLlChannelBarLeft.setVisibility(View.GONE);
                rightTopChannelCover.clearAnimation();
                rightTopChannelCover.setVisibility(View.GONE);
                shadow.setVisibility(View.VISIBLE);
                mChannelExpandOrCloseBtn.setImageResource(R.drawable.read_channel_more_selecter);
                isAnimationing = false;
            }
        });
        mChannelExpandOrCloseBtn.startAnimation(this.mChannelBarRightSwitchBtnDown2UpAnimation);
        AppPrefs.getInstance().setChannelManagerPageIntro(false);
    }

    /**
     * Returns true only when it actually hid a visible guide, so the caller can tell whether the
     * action was used up.
     */
    public boolean canHideIntroView() {
        if (mChannelGuideView != null && mChannelGuideView.isShown()) {
            mChannelGuideView.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    private boolean isChannelViewExpaned() {
        // isExpand is called on the ChannelView class, so the null check keeps this false until
        // this fragment has inflated its own channel view.
        return this.mChannelView != null && ChannelView.isExpand();
    }

    /**
     * Three cases. If the list was edited, it is saved, uploaded and the bar and pager are rebuilt
     * at once. If a different channel was picked, only the pager moves, and onPageSelected then
     * updates the bar. If the same channel was picked, only the bar is refocused. With
     * isNeedUpdateChannelData false, mCurrentChannelEntity must be non-null for isSameChannel.
     */
    private void handleChannelViewItemClick(ChannelEntity entity, boolean isNeedUpdateChannelData) {
        SogouLog.debug("handleChannelViewItemClick. isNeedUpdateChannelData : " + isNeedUpdateChannelData);
        if (isNeedUpdateChannelData || !mCurrentChannelEntity.isSameChannel(entity)) {
            mCurrentChannelEntity = entity;
            if (isNeedUpdateChannelData) {
                mDataCenter.saveItems();
                AppUtils.uploadChannelData(mMainActivity, mDataCenter.getItems());
                updateChannelBarAndFragment(entity, false);
            } else {
                int index = mDataCenter.indexOf(entity);
                // A channel missing from the manager's list leaves the pager where it is, although
                // mCurrentChannelEntity has already been replaced.
                if (index >= 0) {
                    mNewsListViewPager.setCurrentItem(index);
                }
            }
        } else {
            if (mChannelHorizontalScrollBar != null) {
                mChannelHorizontalScrollBar.setFocus(entity.getName());
            }
        }
    }

    public ChannelEntity getCurrentChannelEntity() {
        return mCurrentChannelEntity;
    }

    private void initView() {
        mNewsListViewPager = (ViewPager) mRootView.findViewById(R.id.vp_read_list_news);
        mChannelHorizontalScrollBar = (ChannelHorizontalScrollView) mRootView.findViewById(R.id.widget_read_list_channel_horizontalscrollbar);
        // The guide overlay comes from the activity's layout, while its grid is looked up in this
        // fragment's root.
        mChannelGuideView = getActivity().findViewById(R.id.layout_main_channel_intro);
        mChannelGuideDynamicGridView = (DynamicGridView) mRootView.findViewById(R.id.grid_read_channel_intro);
        mStatusHintView = (STextView) mRootView.findViewById(R.id.tv_read_list_refersh_result);
        this.mRlChannelBar = mRootView.findViewById(R.id.rl_read_list_channel_bar);
        this.mChannelExpandOrCloseBtn = (SImageButton) mRootView.findViewById(R.id.btn_read_list_channels);
        rightTopChannelCover = (SImageButton) mRootView.findViewById(R.id.right_top_channel_cover);
        shadow = (SImageView) mRootView.findViewById(R.id.shadow);

        mWidgetLoadingView = (LoadingView) mRootView.findViewById(R.id.loadingview_base_loading);
        mWidgetFailedView = (NetErrorView) mRootView.findViewById(R.id.failedview_base_loading);
        mWidgetFailedView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry goes straight to the network; it does not re-read the database.
                loadChannelDataFromNet();
            }
        });
        mLlChannelBarLeft = (SLinearLayout) mRootView.findViewById(R.id.ll_read_list_bar_left);

        // Animations, pager adapter, hot words, listeners and debug label are set up in that
        // order, after every view field above has been assigned.
        initAnimation();
        initViewPager();
        initSearchRecommandWords();
        setListener();
        showDebugModeView();
    }

    private void showDebugModeView() {
        // The debug label stays hidden, but its click handler is still attached.
        mRootView.findViewById(R.id.tv_debug_state).setVisibility(View.GONE);
        mRootView.findViewById(R.id.tv_debug_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugActivity.gotoActivity(mMainActivity);
            }
        });
    }

    private void setListener() {
        mChannelHorizontalScrollBar.setItemClickListener(new ChannelHorizontalScrollView.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Jumps without smooth scrolling; MyPagerChangeListener then updates the current
                // channel, bar focus and page data.
                mNewsListViewPager.setCurrentItem(position, false);
            }
        });

        mChannelExpandOrCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel view is inflated on the first tap, so it exists before onSwitchClick
                // is called.
                if (!isAnimationing) {
                    initChannelViewIfNessesary();
                    mChannelView.onSwitchClick();
                }
            }
        });
    }

    public void closeChannelView() {
        // Does nothing when the channel view was never inflated.
        if (this.mChannelView != null) {
            this.mChannelView.collapse();
        }
    }

    private ArrayList<ChannelEntity> getIntroArrays() {
        ArrayList<ChannelEntity> arrayList = new ArrayList<ChannelEntity>();
        // Returns the first two channels, or an empty list when fewer than two exist; with one
        // channel the intro grid gets no items.
        if (mDataCenter.getItems().size() >= 2) {
            for (int i = 0; i < 2; i++) {
                arrayList.add(mDataCenter.getItems().get(i));
            }
        }
        return arrayList;
    }

    private void initAnimation() {
        // The hint animation and the four channel bar animations are loaded once and reused, which
        // is why the expand and close handlers re-attach their listeners each time.
        this.mTvRefreshAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.read_list_toast_show);
        this.mChannelBarLeftAnimationWhenChannelExpand = AnimationUtils.loadAnimation(getActivity(), R.anim.read_channel_view_alpha_show);
        this.mChannelBarLeftAnimationWhenChannelClose = AnimationUtils.loadAnimation(getActivity(), R.anim.read_channel_view_alpha_close);
        this.mChannelBarRightSwitchBtnUp2DownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.read_channel_rotate_up_to_down);
        this.mChannelBarRightSwitchBtnDown2UpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.read_channel_rotate_down_to_up);
    }

    private void initChannelDataFromDB() {
        SogouLog.debug("ReadListFragment -> getChannelDataFromDB.");
        // The database query runs in doInBackground2 and its result goes to onResult2, which hands
        // it to handleChannels.
        LocalAsync.execute(new LocalAsync.ValueTask() {
            @Override
            public void onResult2(Object result) {
                handleChannels((ArrayList) result);
            }

            @Override
            public Object doInBackground2() {
                return queryChannels();
            }

            public ArrayList<ChannelEntity> queryChannels() {
                return ChannelDao.getSelectedChannels();
            }

            public void handleChannels(ArrayList<ChannelEntity> channels) {
                // An empty database result keeps the manager's items, so the UI is not built here.
                if (CollectionUtils.isNotEmpty(channels)) {
                    mDataCenter.setItems((List) channels);
                    refreshChannelListSuccUI(true);
                }

                // When the local channels have not been uploaded yet and exist, they are uploaded
                // and the network fetch is skipped for this pass; in every other case (including
                // an empty list) the channel list is fetched from the network.
                if (!AppPrefs.getInstance().isFlagIsChannelDataUpload() && (CollectionUtils.isNotEmpty(mDataCenter.getItems()))) {
                    AppUtils.uploadChannelData(mMainActivity, mDataCenter.getItems());
                } else {
                    loadChannelDataFromNet();
                }
            }
        });
    }

    /**
     * Updates only the bar for the re-resolved current channel; unlike refreshChannelListSuccUI it
     * leaves the pager alone and does not fall back to index 0 when the channel is missing.
     */
    private void refreshHorizontalChannelViews() {
        this.mWidgetLoadingView.setVisibility(View.GONE);
        this.mWidgetFailedView.setVisibility(View.GONE);

        mCurrentChannelEntity = mDataCenter.findItem(mCurrentChannelEntity);
        int index = mDataCenter.indexOf(mCurrentChannelEntity);
        mChannelHorizontalScrollBar.setChannelList(mDataCenter.getItems());
        mChannelHorizontalScrollBar.notifyDataSetChanaged();
        if (index >= 0) {
            mChannelHorizontalScrollBar.setFocus(index);
        }
    }

    private void loadChannelDataFromNet() {
        // The spinner appears only when there is nothing to show; otherwise the fetch runs without
        // visible loading.
        if (mDataCenter.getItems().size() == 0) {
            this.mWidgetLoadingView.setVisibility(View.VISIBLE);
            this.mWidgetFailedView.setVisibility(View.GONE);
        }

        Services.getDataService().fetchChannelList(mMainActivity, true, new ResultCallback<ChannelListEntity>() {
            @Override
            public void onSuccess(ChannelListEntity t) {
                SogouLog.debug("loadChannelDataFromNet -> success. t = " + t);
                // A network result is applied once the upload flag is set, or when there are no
                // local channels. Otherwise local channels win.
                if (AppPrefs.getInstance().isFlagIsChannelDataUpload() || mDataCenter.getItems().size() == 0) {
                    mRlChannelBar.setVisibility(View.VISIBLE);

                    // Nothing changes when the network list matches the local one.
                    if (mDataCenter.isListChanged(mDataCenter.getItems(), t.getChannels())) {

                        // With no local channels, the network list is taken as it is; the manager
                        // then either saves it or is marked finished, depending on isRefreshing.
                        if (mDataCenter.getItems().size() == 0) {
                            mDataCenter.setItems((List) new ArrayList<ChannelEntity>(t.getChannels()));
                            if (mDataCenter.isRefreshing()) {
                                mDataCenter.saveItems();
                            } else {
                                mDataCenter.setFinished(true);
                            }
                        } else {
                            // Merges stored state: each network channel whose id matches a stored
                            // one takes its sort order, selection and count, and new channels keep
                            // the network values. Example: stored id 7 with sort order 2 makes
                            // network id 7 take sort order 2.
                            ArrayList<ChannelEntity> data = t.getChannels();
                            ArrayList<ChannelEntity> oldData = ChannelDao.getSelectedChannels();
                            // carry the locally stored state over to channels that are already known
                            for (ChannelEntity newEntity : data) {
                                for (ChannelEntity oldEntity : oldData) {
                                    if (newEntity.getChannelId() == oldEntity.getChannelId()) {
                                        newEntity.setSortOrder(oldEntity.getSortOrder());
                                        newEntity.setSelected(oldEntity.isSelected());
                                        newEntity.setCount(oldEntity.getCount());
                                        break;
                                    }
                                }
                            }
                            mDataCenter.setItems((List) data);
                        }

                        // Immediate pager refresh, then the bar and pager are set again on the
                        // current channel's index, and its page reloads if necessary.
                        refreshChannelListSuccUI(false);

                        focusCurrentChannel();
                        mCurrentFragment = getCurrentFragment();
                        if (mCurrentFragment != null) {
                            mCurrentFragment.refreshDataIfNecessary();
                        }
                    }
                }
            }

            @Override
            public void onFailure(FailedInfo info) {
                SogouLog.debug("loadChannelDataFromNet -> failure.");
                HttpErrorHandler.logFailure("获取频道列表", info);
                // Shows the failure view only when the manager holds no channels.
                setChannelListFailedUI();
            }

            @Override
            public void onPostSuccess(ChannelListEntity t) {
                super.onPostSuccess(t);
            }
        });
    }

    /**
     * An index of -1 leaves both the bar and the pager where they are.
     */
    private void focusCurrentChannel() {
        int index = mDataCenter.indexOf(mCurrentChannelEntity);
        if (index >= 0 && mChannelHorizontalScrollBar != null) {
            SogouLog.debug("setFocus2 : " + index);
            mChannelHorizontalScrollBar.setFocus(index);
        }
        if (index >= 0 && mNewsListViewPager != null) {
            SogouLog.debug("setCurrentItem 2. index : " + index);
            mNewsListViewPager.setCurrentItem(index);
        }
    }

    public void onEvent(ChannelListUpdatedEvent event) {
        // The channel view is inflated if needed before it receives data, then the bar jumps
        // without smooth scrolling and the pager refresh is delayed by 300 ms.
        initChannelViewIfNessesary();
        mChannelView.setData(mDataCenter.getItems(), mCurrentChannelEntity);
        updateChannelBarAndFragment(mCurrentChannelEntity, true, false);
    }

    /**
     * False for a null channel or a null or empty list; otherwise a linear scan using
     * isSameChannel.
     */
    private boolean isChannelInChannelList(ChannelEntity currentChannel, ArrayList<ChannelEntity> channels) {
        if (currentChannel != null && channels != null && channels.size() > 0) {
            for (ChannelEntity channel : channels) {
                if (currentChannel.isSameChannel(channel)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void initViewPager() {
        // Pages live in the child fragment manager, which getCurrentFragment searches.
        mPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        mNewsListViewPager.setAdapter(mPagerAdapter);
        mNewsListViewPager.setOnPageChangeListener(new MyPagerChangeListener());
    }

    /**
     * Moves the channel bar and the pager to the given channel unless it is already the current one.
     *
     * @param currentChannel channel to show
     */
    public void setCurrentChannel(ChannelEntity currentChannel) {
        // Only the bar and pager are moved; the current channel itself is replaced later by
        // onPageSelected, and a channel not in the manager's list is ignored.
        if (mCurrentChannelEntity == null || (!mCurrentChannelEntity.isSameChannel(currentChannel))) {
            int index = mDataCenter.indexOf(currentChannel);
            if (index >= 0) {
                SogouLog.debug("setFocus3 : " + index);
                mChannelHorizontalScrollBar.setFocus(index);

                SogouLog.debug("setCurrentItem 3. index : " + index);
                mNewsListViewPager.setCurrentItem(index);
            }
        }
    }

    /**
     * Returns null when the fragment is not added, has no child fragments or has no current
     * channel. When no page matches, the loop ends on the last ReadNewsFragment it checked, and
     * that one is returned. Example: pages for A, B and C with current D returns C's fragment.
     */
    private ReadNewsFragment getCurrentFragment() {
        ReadNewsFragment fragment = null;
        if (isAdded()) {
            List<Fragment> fragments = getFragments(getChildFragmentManager());
            if (!CollectionUtils.isEmpty(fragments)) {
                if (mCurrentChannelEntity != null) {
                    for (int i = 0; i < fragments.size(); i++) {
                        if (fragments.get(i) instanceof ReadNewsFragment) {
                            fragment = (ReadNewsFragment) fragments.get(i);
                            if (fragment != null && fragment.getChannelEntity() != null) {
                                if (fragment.getChannelEntity().isSameChannel(mCurrentChannelEntity)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return fragment;
    }

    public void showRefreshResultToast(int resId, boolean isRefreshSuccess) {
        String message = mMainActivity.getResources().getString(resId);
        showRefreshResultToast(message, isRefreshSuccess);
    }

    public void showRefreshResultToast(int resId, boolean isRefreshSuccess, ChannelEntity mRefreshChannelEntity) {
        String message = mMainActivity.getResources().getString(resId);
        showRefreshResultToast(message, isRefreshSuccess, mRefreshChannelEntity);
    }

    /**
     * Uses the current channel, so the hint is shown unless the current channel is null.
     */
    public void showRefreshResultToast(String message, boolean success) {
        showRefreshResultToast(message, success, mCurrentChannelEntity);
    }

    /**
     * The hint appears only for a null channel or the current one, so refreshes finishing on
     * background pages stay silent. The text colour is the same for success and failure; only the
     * background differs. Each call posts its own hide runnable, 3000 ms later.
     */
    public void showRefreshResultToast(String message, boolean isRefreshSuccess, ChannelEntity refreshChannelEntity) {
        if (isAdded() && getActivity() != null) {
            if (refreshChannelEntity == null
                    || (mCurrentChannelEntity != null && refreshChannelEntity.isSameChannel(mCurrentChannelEntity))) {
                invisibleResultToast();
                mStatusHintView.clearAnimation();

                mStatusHintView.setText(message);
                if (isRefreshSuccess) {
                    mStatusHintView.setBackgroundColor(mColorStatusHintSuccess);
                } else {
                    mStatusHintView.setBackgroundResource(R.drawable.home_prompt_box_bg02);
                }
                mStatusHintView.setTextColor(mMainActivity.getResources().getColor(R.color.text_2b905b));
                mStatusHintView.setVisibility(View.VISIBLE);
                mStatusHintView.startAnimation(this.mTvRefreshAnim);
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invisibleResultToast();
                    }
                }, 3000L);
            }
        } else {
            SogouLog.error("isAdded = " + isAdded());
        }
    }

    private void invisibleResultToast() {
        mStatusHintView.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the cached page when set, which may be the one found at the last page selection. A
     * visible failure view gets its retry clicked; otherwise a pull-down refresh starts.
     */
    public void refreshCurrentChannelData() {
        if (mCurrentFragment == null) {
            mCurrentFragment = getCurrentFragment();
        }
        if (mCurrentFragment != null) {
            NetErrorView failView = mCurrentFragment.getFailView();
            if (failView.getVisibility() == View.VISIBLE) {
                failView.performRefreshClick();
            } else {
                mCurrentFragment.refreshPullDownData();
            }
        }
    }

    @Override
    public void onComplete(ChannelEntity channel) {
    }


    /**
     * One page per channel, built from a private copy of the list. Pages are identified by channel
     * key: getFragmentKey and getItemKey give the key for a fragment or position, and isKeyValid
     * tells whether a key is still in the list.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapterEx {
        public List<ChannelEntity> items;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            items = new ArrayList<ChannelEntity>();
        }

        /**
         * The new ArrayList makes the adapter independent of the manager's list until the next
         * setItems call.
         */
        public void setItems(List<ChannelEntity> countries) {
            items.clear();
            items = new ArrayList<ChannelEntity>(countries.size());
            items.addAll(countries);
        }

        @Override
        public Fragment getItem(int pos) {
            return ReadNewsFragment.newInstance(items.get(pos));
        }

        @Override
        public int getCount() {
            return (items == null ? 0 : items.size());
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as no longer present, so each notifyDataSetChanged rebuilds all
            // pages from the current items.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object getFragmentKey(Fragment fragment) {
            // Every page must be a ReadNewsFragment with a non-null channel, or this cast or call
            // fails.
            return ((ReadNewsFragment) fragment).getChannelEntity().getChannelKey();
        }

        @Override
        public Object getItemKey(int position) {
            return items.get(position).getChannelKey();
        }

        /**
         * Linear scan with equals on channel keys; a null key is never valid.
         */
        @Override
        public boolean isKeyValid(Object key) {
            boolean valid = false;
            for (ChannelEntity entity : items) {
                if (entity.getChannelKey().equals(key)) {
                    valid = true;
                    break;
                }
            }
            return valid;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }

    public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int pos) {
            // The entity comes from the manager by position, so it replaces whatever
            // handleChannelViewItemClick assigned before.
            mCurrentChannelEntity = mDataCenter.getItem(pos);
            if (mCurrentChannelEntity == null) {
                SogouLog.warn("MyPagerChangeListener -> onPageSelected mCurrentChannelEntity is null.");
            } else {
                SogouLog.debug("MyPagerChangeListener -> onPageSelected -> pos = " + pos + ", name = " + mCurrentChannelEntity.getName());
                ImageCacheManager.getInstance().saveItems();
                HashMap<String, String> map = new HashMap<String, String>();
                if (mCurrentChannelEntity != null) {
                    map.put("channel_name", mCurrentChannelEntity.getName());
                }
                AnalyticsHelper.onEventWithParams("home_channel_pv", map);
                // Bar focus and page refresh run only for a position inside the manager's list.
                if ((mDataCenter.getItems() != null) && (pos < mDataCenter.getItems().size()) && (pos >= 0)) {
                    if (mChannelHorizontalScrollBar != null) {
                        mChannelHorizontalScrollBar.setFocus(pos);
                    }
                    mCurrentFragment = getCurrentFragment();
                    // Only a visible page is refreshed. The recommend channel is always pulled
                    // fresh while AppFlags is enabled; other channels reload only when necessary.
                    if (mCurrentFragment != null && mCurrentFragment.isVisible()) {
                        if (mCurrentFragment.getChannelEntity().isRecommend() && AppFlags.isEnabled()) {
                            mCurrentFragment.refreshPullDownData();
                        } else {
                            mCurrentFragment.refreshDataIfNecessary();
                        }
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int pos, float arg1, int arg2) {
        }
    }
}
