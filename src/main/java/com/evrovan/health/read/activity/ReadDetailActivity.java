/*
 * Hosts one article as two swipe pages in a CustomViewPager: the reading fragment at index 0 and
 * the full comment list at index 1, both AbsReadDetailFragment subclasses. The activity hashes the
 * article link into a sid and passes it to both fragments. Back, refresh and page-view tracking go
 * to whichever page is current, and writing and replying to comments go to CommentManager. A
 * ReadingTimer runs only while the reading page shows, and its total in seconds is reported when
 * the activity is destroyed. Through bindLocalHttpService, the reading fragment can bind
 * ReadHttpService and later gets either the binder or a failure callback.
 */
package com.evrovan.health.read.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewStub;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.BaseFragment;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.CustomViewPager;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.offline.ReadHttpService;
import com.evrovan.health.read.CommentManager;
import com.evrovan.health.read.ReadActivityStack;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.ReadingTimer;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.fragment.CommentAllFragment;
import com.evrovan.health.read.fragment.ReadDetailFragment;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.util.HashUtils;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.STextView;

import java.util.ArrayList;
import java.util.List;

public class ReadDetailActivity extends SwipeBackActivity implements CommentWindowListener {

    public static final String INTENT_KEY_NEWSENTITY = "NewsEntity";
    public static final String INTENT_KEY_FROM = "from";
    public static final String ARGS_KEY_SID = "sid";


    /**
     * Page indices; they must match the order in which initFragments adds fragments to
     * mFragmentList.
     */
    private static final int VIEWPAGER_INDEX_READ = 0;
    private static final int VIEWPAGER_INDEX_COMMENT = 1;

    // UI
    private TitleBar<SImageButton, STextView, SImageButton> mTitleBar;
    private View mSwipebackGuideView;
    private CustomViewPager mViewPager;

    private ReadDetailFragment mReadDetailFragment;
    private CommentAllFragment mCommentAllFragment;
    /**
     * Page fragments in pager order; the adapter, back, refresh and page-view tracking all index
     * into this list by the current pager position.
     */
    private List<AbsReadDetailFragment> mFragmentList = new ArrayList<AbsReadDetailFragment>();

    // data
    private ReadSource mFrom;
    private NewsEntity mNewsEntity;
    private String mSid;

    /**
     * Opens the comment and reply windows and receives activity results.
     */
    private CommentManager mCyController;
    private ReadingTimer mReadingTimer;


    /**
     * 跳转到该页面。
     */
    public static void gotoActivity(Context context, NewsEntity uid, ReadSource from) {
        gotoActivity(context, uid, false, 0, from);
    }

    public static void gotoActivityWithNewTaskFlag(Context context,
                                                   NewsEntity articleEntity, int pid, ReadSource from) {
        gotoActivity(context, articleEntity, true, pid, from);
    }

    public static void gotoActivity(Context context, NewsEntity articleEntity,
                                    int pid, ReadSource from) {
        gotoActivity(context, articleEntity, false, pid, from);
    }

    /**
     * from must be non-null and is stored as its enum ordinal, which initData turns back into a
     * constant through ReadSource.values(). The article travels as a Serializable extra.
     */
    private static void gotoActivity(Context context,
                                     NewsEntity articleEntity, boolean newTask, int backToActivityType, ReadSource from) {
        Intent intent = new Intent(context, ReadDetailActivity.class);
        intent.putExtra(INTENT_KEY_NEWSENTITY, articleEntity);
        intent.putExtra(INTENT_KEY_FROM, from.ordinal());
        intent.putExtra("back_to_activity_type", backToActivityType);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    public CommentManager getCyCommentController() {
        return mCyController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_detail);

        mCyController = new CommentManager(this);

        initData();
        // Without an article, initData has already called finish(). Returning here skips the views
        // and the timer, and Android then goes straight to onDestroy, which checks for this case.
        if (mNewsEntity == null) {
            return;
        }
        initView();
        initFragments(savedInstanceState);

        ReadActivityStack.getInstance().addActivity(this);

        // The timer starts here; onResume, onPause and page changes only pause and resume it.
        mReadingTimer = ReadingTimer.startNew();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PV统计
        mFragmentList.get(mViewPager.getCurrentItem()).trackPvIfNeeded();

        // Reading time counts only while the reading page shows; on the comment page the timer
        // stays paused.
        if (mViewPager.getCurrentItem() == VIEWPAGER_INDEX_READ) {
            mReadingTimer.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mViewPager.getCurrentItem() == VIEWPAGER_INDEX_READ) {
            mReadingTimer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ReadActivityStack.getInstance().removeActivity(this);

        // Unbinding depends on the flag and runs inside a try, because unbindService throws for a
        // connection that is not registered.
        if (mIsServiceBound) {
            try {
                unbindService(mConn);
            } catch (Exception e) {
                SogouLog.warn("unbindService exception , " + e);
            }
            mIsServiceBound = false;
        }

        // An activity that finished without an article never started a timer, so nothing is
        // reported.
        if (mNewsEntity == null) {
            return;
        }

        // ReadTimer
        long duration = mReadingTimer.stop() / 1000;
        SogouLog.debugWithTag("jdoe", "readtimer, duration = " + duration + ", title = " + mNewsEntity.getTitle());
        // duration is the stop() value divided by 1000 with integer division, e.g. 65400 becomes
        // 65; it is reported with the article and its source.
        Services.getDataService().reportUseDuration(null, mNewsEntity, mFrom, duration, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to CommentManager; its boolean return is not acted on.
        if (mCyController.onActivityResult(requestCode, resultCode, data)) {
        }
    }

    // ===============================
    //          Read Related
    // ===============================
    private boolean mIsServiceBound = false;

    /**
     * No caller in this class. If bindService returns false or throws, mIsServiceBound stays false
     * and the reading fragment is told at once that binding failed; on success, the binder arrives
     * later through mConn.
     */
    public void bindLocalHttpService() {
        Intent intentService = new Intent(this, ReadHttpService.class);
        try {
            mIsServiceBound = bindService(intentService, mConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            SogouLog.warn("bindService exception , " + e);
        }

        if (!mIsServiceBound) {
            mReadDetailFragment.onBindServiceFailed();
        }
    }

    private final ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ReadHttpService.LocalUrlBinder and passed to the reading
            // fragment.
            ReadHttpService.LocalUrlBinder urlBinder = (ReadHttpService.LocalUrlBinder) service;

            mReadDetailFragment.onBindServiceSuccess(urlBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    // ===============================
    //          Init & Follow
    // ===============================
    private void initData() {
        // A missing extra defaults to ordinal 0, the first ReadSource constant.
        mFrom = ReadSource.values()[getIntent().getIntExtra(INTENT_KEY_FROM, 0)];
        mNewsEntity = (NewsEntity) getIntent().getSerializableExtra(INTENT_KEY_NEWSENTITY);
        if (mNewsEntity == null) {
            SogouLog.warn("news entity = null");
            finish();
            return;
        }

        // sid
        mSid = calcSid(mNewsEntity);
    }

    private void initView() {
        initTitleBar();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar<SImageButton, STextView, SImageButton>) findViewById(R.id.titlebar);
        new TitleBarBuilder(this, mTitleBar)
                .showBackButton()
                .setBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On the reading page, the first back tap shows the swipe-back guide
                        // instead of going back. Later taps, and every tap on the comment page, go
                        // through onBackPressed.
                        if (mViewPager.getCurrentItem() == VIEWPAGER_INDEX_READ) {
                            if (!showSwipebackGuideIfNecessary()) {
                                onBackPressed();
                            }
                        } else {
                            onBackPressed();
                        }
                    }
                })
                .setRightImageButton(R.drawable.read_detail_btn_bottom_refresh_selector, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refresh goes to whichever page fragment is current.
                        mFragmentList.get(mViewPager.getCurrentItem()).onRefreshClickInTitleBar();
                    }
                }).setTitle("");
    }

    private void initFragments(Bundle savedInstanceState) {
        initReadDetailFragment(savedInstanceState);
        initCommentAllFragment(savedInstanceState);

        // The order of these two calls sets VIEWPAGER_INDEX_READ and VIEWPAGER_INDEX_COMMENT.
        mFragmentList.add(mReadDetailFragment);
        mFragmentList.add(mCommentAllFragment);

        mViewPager = (CustomViewPager) findViewById(R.id.vp_read_detail);
        // The adapter only serves the fragments already built, two of them here.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragmentList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragmentList.get(position);
            }
        });

        mViewPager.setOnCustomPageChangeListener(new CustomViewPager.OnCustomPageChangeListener() {
            @Override
            public void onPageSelected2(int position, boolean isSliding) {
                // Moving to comments pauses the timer, and logs an analytics event only if the
                // user swiped; moving back to reading resumes it.
                if (position == VIEWPAGER_INDEX_COMMENT) {
                    if (isSliding) {
                        AnalyticsHelper.onEvent("reading_page_hand_left");
                    }

                    mReadingTimer.pause();
                } else if (position == VIEWPAGER_INDEX_READ) {
                    mReadingTimer.resume();
                }

                // Each page becomes current subject to its fragment's once-per-pause tracking
                // rule; the title bar then shows that fragment's title, and swipe-back is enabled
                // only on the reading page.
                mFragmentList.get(position).trackPvIfNeeded();
                mTitleBar.getViewMiddle().setText(mFragmentList.get(position).getTitle());
                setSwipeBackEnable(position == VIEWPAGER_INDEX_READ);
            }
        });

        // The article title shows first, until a page change replaces it.
        mTitleBar.getViewMiddle().setText(mNewsEntity.getTitle());
    }

    private void initReadDetailFragment(Bundle savedInstanceState) {
        // On a fresh start, the fragment gets the article, the source ordinal and the sid as
        // arguments. After a restore, the fragment manager already holds the recreated fragments,
        // so the one at index 0 is reused as the reading fragment.
        if (savedInstanceState == null) {
            mReadDetailFragment = new ReadDetailFragment();

            Bundle args = new Bundle();
            args.putSerializable(INTENT_KEY_NEWSENTITY, mNewsEntity);
            args.putSerializable(INTENT_KEY_FROM, mFrom.ordinal());
            args.putString(ARGS_KEY_SID, mSid);

            mReadDetailFragment.setArguments(args);
        } else {
            mReadDetailFragment = (ReadDetailFragment) BaseFragment.getFragments(getSupportFragmentManager()).get(0);
        }
    }

    public String getDetailImageUrl() {
        // Returns an empty string when the reading fragment is not set.
        return mReadDetailFragment != null ? mReadDetailFragment.getDetailImageUrl():"";
    }

    private void initCommentAllFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            mCommentAllFragment = new CommentAllFragment();

            Bundle args = new Bundle();
            args.putString(ARGS_KEY_SID, mSid);

            mCommentAllFragment.setArguments(args);
        } else {
            // After a restore, the fragment at index 1 is taken as the comment fragment.
            mCommentAllFragment = (CommentAllFragment) BaseFragment.getFragments(getSupportFragmentManager()).get(1);
        }
    }

    private boolean showSwipebackGuideIfNecessary() {
        boolean ret = false;

        // The preference is set before the guide is shown, so it appears only once, as tracked by
        // AppPrefs. The method returns true only when it showed the guide, which tells the caller
        // to skip going back.
        if (!AppPrefs.getInstance().isReadDetailSwipebackGuideShown()) {
            ret = true;

            AppPrefs.getInstance().setReadDetailSwipebackGuideShown(true);
            // The ViewStub is inflated on first need and not again; tapping the guide then goes
            // back.
            if (mSwipebackGuideView == null) {
                ((ViewStub) findViewById(R.id.viewstub_read_detail_swipeback_guide)).inflate();
                mSwipebackGuideView = findViewById(R.id.rl_article_read_guide_swipeback_root);
                mSwipebackGuideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
            mSwipebackGuideView.setVisibility(View.VISIBLE);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        // Back goes to the current page fragment; the activity does not finish itself here.
        mFragmentList.get(mViewPager.getCurrentItem()).onBackPressed();
    }

    @Override
    public void showWriteCommentWindow(String sid) {
        // Opens the write window for this article's own mSid.
        mCyController.comment(mSid);
    }

    @Override
    public void showReplyCommentWindow(long channel, long cmtId, String sid) {
        // Passes this article's sid together with the channel, the comment id and the caller's
        // sid.
        mCyController.reply(mSid, channel, cmtId, sid);
    }

    public void onSubmitCommentSuccess(boolean shareToWeibo) {
        // After a successful post, both pages reload their comments, the stat records whether the
        // comment was also shared to Weibo, and the pager animates to the comment page.
        mReadDetailFragment.refreshCommentAsync();
        mReadDetailFragment.reportSubmitCommentStat(shareToWeibo);

        mCommentAllFragment.refreshCommentAsync();

        switchToCommentAllFragment();
    }

    public void exitActivity() {
        finish();
    }

    public void switchToCommentAllFragment() {
        mViewPager.setCurrentItem(VIEWPAGER_INDEX_COMMENT, true);
    }

    public void switchToReadFragment() {
        mViewPager.setCurrentItem(VIEWPAGER_INDEX_READ, true);
    }

    public void articleUseless() {
        AnalyticsHelper.onEvent("reading_page_useless");
        if (mReadDetailFragment != null) {
            mReadDetailFragment.onUnlikeClick();
        }
    }

    private String calcSid(NewsEntity newsEntity) {
        // The sid is a hash of the article link, so the same link gives the same sid for both
        // fragments and for CommentManager.
        return HashUtils.hash(newsEntity.getLink());
    }

    // getter methods
    public NewsEntity getmNewsEntity() {
        return mNewsEntity;
    }

    public ReadSource getmFrom() {
        return mFrom;
    }


    public static abstract class AbsReadDetailFragment extends BaseFragment {

        /**
         * Starts true, so the first time the fragment is shown it is tracked.
         */
        private boolean mNeedTrackPv = true;

        @Override
        public void onPause() {
            super.onPause();

            // Re-arms tracking after every pause, so coming back to the screen counts a new page
            // view.
            mNeedTrackPv = true;
        }

        public abstract void onBackPressed();

        public abstract String getTitle();

        public abstract void onRefreshClickInTitleBar();

        /**
         * Tracks at most once between pauses. For example, the first time the comment page is
         * selected it is tracked; switching back to it without an onPause in between is not
         * tracked again; after a pause, the next call tracks again.
         */
        public void trackPvIfNeeded() {
            if (mNeedTrackPv) {
                doTrackPv();
                mNeedTrackPv = false;
            }
        }

        protected abstract void doTrackPv();
    }
}
