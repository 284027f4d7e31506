package com.evrovan.health.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.evrovan.health.base.AnalyticsHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * BaseFragment. 
 */
public class BaseFragment extends Fragment {

    public static final String KEY_INDEX_ARRAY = "fragment_index_array";

    private boolean mIsAliveInFront;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time so the BaseActivity cast in isActivityFinishOrDestroy and the
        // result routing in BaseActivity can rely on the host type.
        if (! (activity instanceof BaseActivity)) {
            throw new IllegalArgumentException(this.getClass()
                    + " must attach to the BaseActivity's child");
        }
    }

    /**
     * Help to judge whether activity is finished for the fragment is destroyed.
     * 
     * @return
     */
    public boolean isActivityFinishOrDestroy() {
        FragmentActivity activity = getActivity();
        // A fragment with no activity counts as finished.
        return activity == null ? true : ((BaseActivity) activity)
                .isFinishOrDestroy();
    }

    /**
     * Fragment is on the top of the stack or on the top of other fragments.
     * Activity is NOT considered.
     * 
     * @return
     */
    public boolean isAliveInFront() {
        return mIsAliveInFront;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsAliveInFront = true;

        if (isOpenWXHlineData()) {
            AnalyticsHelper.onPageStart(this.getClass().getName());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mIsAliveInFront = false;

        if (isOpenWXHlineData()) {
            AnalyticsHelper.onPageEnd(this.getClass().getName());
        }

    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 是否打开HLine table的上点
     * 
     * @return true open.
     */
    public boolean isOpenWXHlineData() {
        // Off by default, unlike BaseActivity. Subclasses return true to report page start and end
        // from onResume and onPause.
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getActivity() instanceof BaseActivity) {
            // Stores this fragment's index path so the started activity can hand it back in its
            // result through saveFragmentIndexToIntent.
            intent.putExtra(KEY_INDEX_ARRAY, getIndexArray());
            super.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 返回一个indexArray, 从所属Activity, parent直到本身;
     * <p>
     * 比如FragmentA可能位于Activity对应的FragmentManager的第2项, FragmentAA可能位于FragmentA的第3项.
     * 则返回的indexArray为: {2, 3}
     * </p>
     *
     * @throws IllegalStateException
     * 当BaseFragment的parentFragment不是BaseFragment时, 即BaseFragment的父Fragment不被本
     *                               规则管理时
     */
    private int[] getIndexArray() {
        List<Integer> indexArray = new ArrayList<Integer>();
        Fragment childFragment = this;
        Fragment parent = getParentFragment();

        // Walks up to the top-level fragment. Afterwards, childFragment is the ancestor held
        // directly by the activity.
        while (parent != null) {
            if (parent instanceof BaseFragment) {
                // indexArray
                int index = getFragments(((BaseFragment) parent).getChildFragmentManager())
                        .indexOf(childFragment);
                // indexOf gives -1 if the child is not in its parent's list. BaseActivity then
                // treats the path as not found.
                indexArray.add(index);
                // next parent
                Fragment tmp = parent;
                parent = ((BaseFragment) parent).getParentFragment();
                childFragment = tmp;
            } else {
                // parent is not instanceof BaseFragment
                throw new IllegalStateException("BaseFragment的parent"
                        + "不是BaseFragment，不能使用startActivityForResult");
            }
        }

        // Convert to int[]
        int[] result = new int[indexArray.size() + 1];
        // Slot 0 is reserved for the top-level fragment's index in the activity's manager. Slots
        // from 1 onward receive the collected indexes in reverse order.
        int size = indexArray.size();
        for (int i = 0; i < size; i++) {
            // Indexes were collected from this fragment upward, so they are reversed here. For
            // example, collected [3] with top-level index 2 gives {2, 3}.
            result[i + 1] = indexArray.get(size - i - 1);
        }
        // index of the caller fragment in its activity
        result[0] = getFragments(getActivity().getSupportFragmentManager())
                .indexOf(childFragment);

        return result;
    }

    /** support-v4 r7 has no nested fragments: a fragment's children live in its activity's manager. */
    public FragmentManager getChildFragmentManager() {
        return getFragmentManager();
    }

    /** support-v4 r7 has no nested fragments, so no fragment has a parent. */
    public Fragment getParentFragment() {
        return null;
    }

    /** The manager's active fragments (r7's FragmentManager has no getFragments()). */
    @SuppressWarnings("unchecked")
    public static List<Fragment> getFragments(FragmentManager fm) {
        try {
            Field active = fm.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            return (List<Fragment>) active.get(fm);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
