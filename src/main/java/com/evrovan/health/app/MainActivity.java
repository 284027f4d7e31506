/*
 * Hosts four bottom tabs in a TabBarLayout that swaps their fragments inside one container, with
 * the tab order fixed in initTabs. The static gotoActivity helpers start it with an optional back
 * type and either a tab index or a serialized ChannelEntity. onCreate reads the channel from the
 * launching intent, and onNewIntent reads the same extras to switch the tab and channel on an
 * instance that is already running. Extra startup work runs two seconds after creation. An
 * EventBus subscription lets IntHolder events switch tabs, and the back key needs two presses
 * within three seconds to exit.
 */
package com.evrovan.health.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.ShortcutManager;
import com.evrovan.health.base.widget.ChannelView;
import com.evrovan.health.offline.OfflineProviders;
import com.evrovan.health.push.PushController;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.fragment.CourseListFragment;
import com.evrovan.health.read.fragment.DiscoveryFragment;
import com.evrovan.health.read.fragment.ProfileFragment;
import com.evrovan.health.read.fragment.ReadListFragment;
import com.evrovan.health.read.holders.IntHolder;
import com.evrovan.health.update.VersionManager;
import com.evrovan.health.utils.AppInfoUploader;
import com.evrovan.health.utils.AppUtils;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.StatusBarUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    private ReadDataManager mDataCenter;
    private ReadListFragment mReadListFragment;
    private DiscoveryFragment discoveryFragment;
    /**
     * Set on the UI thread and cleared by a background runnable three seconds later; volatile
     * makes that cleared value visible to the UI thread.
     */
    private volatile boolean mBackxist = false;
    private CourseListFragment mCourseListFragment = null;
    /**
     * Restored from the saved bundle before initViews runs, so initTabs selects the restored tab
     * rather than tab 0.
     */
    private int mCurrentTab = 0;
    /**
     * The three arrays are parallel: index i gives tab i's title, selected icon and unselected
     * icon. Their order must match the fragment list built in initTabs (reading list, discovery,
     * course list, profile).
     */
    private int[] mTitles = {R.string.tab_title_home, R.string.tab_title_discovery, R.string.tab_title_course, R.string.tab_title_profile};
    private int[] mIconSelectIds = {R.drawable.tab1_ic01, R.drawable.tab2_ic01, R.drawable.tab3_ic01, R.drawable.tab4_ic01};
    private int[] mIconUnselectIds = {R.drawable.tab1_ic02, R.drawable.tab2_ic02, R.drawable.tab3_ic02, R.drawable.tab4_ic02};
    private TabBarLayout mTabLayout;
    private ArrayList<TabItemEntity> mTabItemEntities = new ArrayList<>();
    public static final String JUMP_TAB_INDEX = "jump_tab_index";
    public static final String JUMP_MAINACTIVITY_CHANNEL = "jump_mainactivity_channel";

    public static void gotoActivity(Context context) {
        // A null literal cannot be an int, so this resolves to the ChannelEntity overload: back
        // type 0 with a null channel extra, which getDataFromIntent replaces with
        // ChannelEntity.createDefault().
        gotoActivity(context, 0, null);
    }

    public static void gotoActivity(Context context, int backType, int tabIndex) {
        Intent intent = new Intent(context, MainActivity.class);
        // A negative backType leaves out the back-type extra, but the tab index is always put.
        if (backType >= 0) {
            intent.putExtra("back_to_activity_type", backType);
        }
        intent.putExtra(JUMP_TAB_INDEX, tabIndex);
        context.startActivity(intent);
    }

    public static void gotoActivity(Context context, int backType,  ChannelEntity curChannel) {
        Intent intent = new Intent(context, MainActivity.class);
        // In this overload the channel is stored only when backType is non-negative, so a negative
        // backType starts the activity with no channel extra at all.
        if (backType >= 0) {
            intent.putExtra("back_to_activity_type", backType);
            intent.putExtra(JUMP_MAINACTIVITY_CHANNEL, curChannel);
        }
        context.startActivity(intent);
    }

    @Override
    protected void playfinishAnim() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SogouLog.debug("onCreate.");
        SogouLog.init();
        setContentView(R.layout.activity_main);

        mDataCenter = ReadDataManager.getInstance();
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt("mCurrentTab");
        }

        StatusBarUtils.setStatusBar(this);

        initViews();

        // The Handler is bound to the thread running onCreate, so these calls run on the UI thread
        // 2000 ms after creation, once the tabs are built.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PushController.init(getApplicationContext());
                OfflineProviders.getResourceStore().update();
                VersionManager.checkUpdate(MainActivity.this);
                ShortcutManager.installShortcut(MainActivity.this);
                AppInfoUploader.uploadInstalledApps(MainActivity.this);
            }
        }, 2000);
        // Paired with the unregister in onDestroy; while registered, IntHolder events reach
        // onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra gives 0, so an intent without a tab index switches back to the first
        // tab.
        mCurrentTab = intent.getIntExtra(JUMP_TAB_INDEX, 0);
        mTabLayout.setCurrentTab(mCurrentTab);
        // The channel falls back to the default when the intent carries none, so the reading-list
        // fragment gets a channel on every new intent.
        ChannelEntity curChannel = getDataFromIntent(intent);
        if(curChannel != null){
            mReadListFragment.setCurrentChannel(curChannel);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        PushController.onAppInactive(getApplicationContext());
    }

    @Override
    protected void onResume() {
        SogouLog.debug("onResume.");
        super.onResume();
        // Re-applies the status bar style 1000 ms after each resume, on top of the call made in
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StatusBarUtils.setStatusBar(MainActivity.this);
            }
        }, 1000);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the serialized channel from the intent, or ChannelEntity.createDefault() when the
     * extra is absent or holds null.
     */
    private ChannelEntity getDataFromIntent(Intent preIntent) {
        ChannelEntity channelEntity = null;
        if (preIntent.hasExtra(JUMP_MAINACTIVITY_CHANNEL)) {
            channelEntity = (ChannelEntity) preIntent.getSerializableExtra(JUMP_MAINACTIVITY_CHANNEL);
        }
        if (channelEntity == null) {
            channelEntity = ChannelEntity.createDefault();
        }
        return channelEntity;
    }

    private void initViews() {
        mTabLayout = (TabBarLayout) findViewById(R.id.main_tablayout);
        initTabs();
    }

    private void initReadListFragment() {
        // Created only once; its arguments carry the channel from the launching intent, so a later
        // channel arrives through setCurrentChannel in onNewIntent.
        if (mReadListFragment == null) {
            mReadListFragment = new ReadListFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable(JUMP_MAINACTIVITY_CHANNEL, getDataFromIntent(getIntent()));
            mReadListFragment.setArguments(bundle);
        }
    }

    private void initTabs() {
        for (int i = 0; i < mTitles.length; i++) {
            mTabItemEntities.add(new TabItemEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]));
        }
        initReadListFragment();
        discoveryFragment = new DiscoveryFragment();
        ArrayList<Fragment> fragments = new ArrayList<>(4);
        fragments.add(mReadListFragment);
        fragments.add(discoveryFragment);
        mCourseListFragment = new CourseListFragment();
        fragments.add(mCourseListFragment);
        fragments.add(new ProfileFragment());
        // initTabList builds the fragment switcher, so it must come before setCurrentTab shows the
        // first fragment.
        mTabLayout.initTabList(mTabItemEntities, getSupportFragmentManager(), R.id.main_framelayout, fragments);
        mTabLayout.setCurrentTab(mCurrentTab);
        mTabLayout.setOnTabSelectListener(new TabChangeListener() {
            @Override
            public void onTabSelected(int position) {
            }
            @Override
            public void onTabScrolled(int position, int lastPosition) {
                // onTabScrolled fires only when the bar moves to a different tab. Leaving tab 1
                // (for example 1 to 0 gives lastPosition 1) while the upload flag is unset saves
                // the items and uploads them.
                if (lastPosition == 1 && !AppPrefs.getInstance().isFlagIsChannelDataUpload()) {
                    mDataCenter.saveItems();
                    AppUtils.uploadChannelData(MainActivity.this, mDataCenter.getItems());
                }
                if (position == 1) {
                    // 们切换到发现页
                    AnalyticsHelper.onEvent("home_find");
                } else if (position == 2) {
                    // 们切换到专题
                    AnalyticsHelper.onEvent("home_subject");
                    // Tab 2 asks the course list to load with true every time the bar switches to
                    // it.
                    mCourseListFragment.startLoadingData(true);
                }
            }
        });
    }

    public ReadListFragment getReadListFragment() {
        return mReadListFragment;
    }

    public void onEvent(IntHolder holder) {
        // The event's value is used directly as a tab index.
        mTabLayout.setCurrentTab(holder.getValue());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the bar's own current tab, which onCreate reads back under the same key.
        outState.putInt("mCurrentTab", mTabLayout.getCurrentTab());
    }

    public DiscoveryFragment getDiscoveryFragment() {
        return discoveryFragment;
    }
     @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Menu key: if the channel view is expanded it is closed and false is returned; otherwise
        // true is returned and the key is consumed. Both happen only when the reading-list
        // fragment exists.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mReadListFragment != null) {
                if (ChannelView.isExpand()) {
                    mReadListFragment.closeChannelView();
                } else {
                    result = true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the intro view can be hidden, this branch does nothing further and returns
            // false.
            if (mReadListFragment == null || !mReadListFragment.canHideIntroView()) {
                if (ChannelView.isExpand()) {
                    mReadListFragment.closeChannelView();
                } else {
                    // The first press shows a toast and arms the flag. A second press before the
                    // background runnable clears it exits the app.
                    if (!mBackxist) {
                        mBackxist = true;
                        Toast.makeText(this, getString(R.string.activity_entry_exit_toast), Toast.LENGTH_SHORT)
                                .show();
                        LocalAsync.execute(new Runnable() {
                            @Override
                            public void run() {
                                Thread.currentThread();
                                try {
                                    // Sleeps on a LocalAsync thread, not the UI thread, so the
                                    // three-second window does not block input.
                                    Thread.sleep(3000);
                                    mBackxist = false;
                                } catch (InterruptedException e) {
                                }
                            }
                        });
                    } else {
                        exitApp();
                    }
                }
            }
        } else {
            // All other keys get the default Activity handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
