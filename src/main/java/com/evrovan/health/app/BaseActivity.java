/*
 * Base for the app's activities: it registers each instance with the application, tracks whether
 * the activity is in front or destroyed, and brackets the lifecycle with log-session and analytics
 * calls. On destroy it runs registered listeners, unregisters from the application and asks the
 * data service to cancel this activity's requests. A result from startActivityForResult is routed
 * to a nested fragment when its request code has bits above the low 16 and the result intent
 * carries an index array. Otherwise the normal handling runs.
 */
package com.evrovan.health.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.LogUploader;
import com.evrovan.health.base.api.Services;
import com.taltevel.common.util.ArrayUtils;
import com.taltevel.common.util.CollectionUtils;
import com.taltevel.common.util.StatusBarUtils;
import com.evrovan.health.utils.SogouLog;

import java.util.LinkedList;
import java.util.List;

/**
 * Activity基类
 */
public abstract class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";
    // For detecting whether context is destroyed
    private boolean mIsDestroyed = false;

    // True when activity is active, for display
    private boolean mIsActiveInFront = false;

    /**
     * Created lazily by addOnDestroyListener and stays null until the first listener is added.
     */
    private List<OnDestroyListener> mOnDestroyListeners;

    /**
     * Read from the launching intent's "back_to_activity_type" extra, default 0. A value of 1
     * makes finish() open the main activity first.
     */
    protected int backToActivity = 0;

    // Fragment可用此数组来决定希望哪个Fragment处理onActivityResult的回调
    // 若为没定义这个字段或者为null, 则BaseActivity会自动调用onActivityResult
    private int[] mIndexArray = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pairs with removeActivity in onDestroy, so the application's list holds this activity
        // only between create and destroy.
        HealthApplication.getInstance().addActivity(this);

        if (getIntent() != null) {
            backToActivity = getIntent().getIntExtra(
                    "back_to_activity_type", 0);

            // Kept only so saveFragmentIndexToIntent can copy it onward. onActivityResult reads
            // the array from the result intent, not from this field.
            mIndexArray = getIntent().getIntArrayExtra(BaseFragment.KEY_INDEX_ARRAY);
        }
    }

    @Override
    protected void onStart() {
        // The log session starts before super.onStart() and ends in onStop before super.onStop(),
        // so each visible period is one session.
        LogUploader.startSession();
        super.onStart();
    }

    @Override
    protected void onResume() {
        mIsActiveInFront = true;
        super.onResume();
        LogUploader.logEvent(HealthApplication.getInstance(), "-80", "-80");

        // isOpenWXHlineData returns true here, so page timing is recorded unless a subclass
        // overrides it to return false.
        if (isOpenWXHlineData()) {
            AnalyticsHelper.onPageStart(getClass().getName());
        }

        AnalyticsHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        mIsActiveInFront = false;
        super.onPause();

        if (isOpenWXHlineData()) {
            AnalyticsHelper.onPageEnd(getClass().getName());
        }

        AnalyticsHelper.onPause(this);
    }

    @Override
    protected void onStop() {
        LogUploader.endSession(getApplicationContext());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Listeners run before super.onDestroy() and before mIsDestroyed is set, so isDestroyed2()
        // still returns false inside them.
        if (CollectionUtils.isNotEmpty(mOnDestroyListeners)) {
            for (OnDestroyListener l : mOnDestroyListeners) {
                l.onActivityDestroy();
            }
        }
        super.onDestroy();
        HealthApplication.getInstance().removeActivity(this);
        mIsDestroyed = true;
        Services.getDataService().cancelRequests(this, false);

        if (mOnDestroyListeners != null) {
            // Cleared after notification so the destroyed activity no longer holds references to
            // the listeners.
            mOnDestroyListeners.clear();
        }
    }

    /**
     * Context is destroyed or not.
     * 
     * @return
     */
    public boolean isDestroyed2() {
        return mIsDestroyed;
    }

    /**
     * 页面是否可用 dismiss dialog之前, activity没有finish或者destroy
     * 
     * @return
     */
    public boolean isFinishOrDestroy() {
        // True as soon as finish() has been called, even before onDestroy runs.
        return isFinishing() || mIsDestroyed;
    }

    /**
     * Indicate whether the activity is active in the front for Activity is on
     * the top of the stack or on the top of other activities.
     * 
     * @return
     */
    public boolean isActiveInFront() {
        return mIsActiveInFront;
    }

    public void exitApp() {
        HealthApplication.getInstance().exitApp();
    }

    @Override
    public void finish() {
        // Only type 1 opens the main activity before this one closes. Type 0 and any other value
        // just finish.
        if (backToActivity != 0
                && backToActivity == 1) {
            MainActivity.gotoActivity(this);
        }
        StatusBarUtils.restore(this);
        super.finish();
        // Called after super.finish() so the exit transition applies to this closing activity.
        playfinishAnim();
    }

    // set anim when finishing
    protected void playfinishAnim() {
        TransitionHelper.overrideOutToRight(this);
    }

    /**
     * 是否打开HLine table的上点
     * 
     * @return true open.
     */
    public boolean isOpenWXHlineData() {
        return true;
    }

    /**
     * 保存Fragment的indexArray到intent中去
     * 
     * @param intent
     * @see #mIndexArray
     */
    protected void saveFragmentIndexToIntent(Intent intent) {
        // Copies the array this activity was started with into the given intent, for example a
        // result intent, so the caller's onActivityResult can locate the fragment. With no array,
        // the intent is left unchanged.
        if (mIndexArray != null) {
            intent.putExtra(BaseFragment.KEY_INDEX_ARRAY, mIndexArray);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int[] indexArray = null;
        if (data != null) {
            indexArray = data.getIntArrayExtra(BaseFragment.KEY_INDEX_ARRAY);
        }

        // Example: requestCode 0x10005 has 1 above the low 16 bits, so with a non-empty index
        // array the fragment receives 5. If either check fails, super.onActivityResult runs
        // instead. When a fragment handles the result, the base class's handling is skipped.
        if (isFragmentOnResult(requestCode)
                && !ArrayUtils.isEmpty(indexArray)) {
            // Let fragment handle the result
            FragmentManager fm = getSupportFragmentManager();
            // The first index picks a fragment from the activity's own manager.
            Fragment f = getFragment(fm, indexArray[0]);

            if (f == null) {
                SogouLog.warnWithTag(TAG,
                        "Activity result no fragment exists for index: 0x"
                                + Integer.toHexString(requestCode));
            } else {
                if (indexArray.length == 1) {
                    // #0
                    f.onActivityResult(requestCode & 0xFFFF, resultCode, data);
                } else {
                    // #0, #1, ...
                    boolean found = true;
                    // Each later index picks from the manager of the fragment found so far. With
                    // {2, 3}, that is item 2 of the activity's manager, then item 3 of that
                    // fragment's manager. A missing step logs a warning and drops the result.
                    for (int i = 1; i < indexArray.length; i++) {
                        f = getFragment(f.getFragmentManager(),
                                indexArray[i]);
                        if (f == null) {
                            found = false;
                            break;
                        }
                    }

                    if (! found) {
                        SogouLog.warnWithTag(TAG,
                                "Cannot find Fragment");
                    } else {
                        f.onActivityResult(requestCode & 0xFFFF, resultCode,
                                data);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns null when the manager's active list is null or the index lies outside it, such as -1
     * from a failed indexOf.
     */
    private Fragment getFragment(FragmentManager fm, int index) {
        if (BaseFragment.getFragments(fm) == null || index < 0
                || index >= BaseFragment.getFragments(fm).size()) {
            return null;
        }

        return BaseFragment.getFragments(fm).get(index);
    }

    /**
     * 当前请求是否是需要Fragment自行处理的
     * 
     * @param requestCode
     * @return
     * @see #mIndexArray
     */
    private boolean isFragmentOnResult(int requestCode) {
        // Nonzero when any bit above the low 16 is set. Negative codes also count, because the
        // arithmetic shift keeps the sign.
        return (requestCode >> 16) != 0;
    }

    /**
     * 添加一个OnDestroyListener
     *
     * @param l
     */
    public void addOnDestroyListener(OnDestroyListener l) {
        // Listeners are called in the order they were added, and duplicates are not filtered, so
        // adding one twice calls it twice.
        if (mOnDestroyListeners == null) {
            mOnDestroyListeners = new LinkedList<OnDestroyListener>();
        }

        mOnDestroyListeners.add(l);
    }

    public interface OnDestroyListener {
        void onActivityDestroy();
    }
}
