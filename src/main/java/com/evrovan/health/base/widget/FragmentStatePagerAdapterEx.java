package com.evrovan.health.base.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Like FragmentStatePagerAdapter, but pages and their saved states are kept by a key instead of
 * by position, so a page keeps its own state when the list is reordered. The state of a page
 * whose key is no longer valid is dropped when the page is destroyed.
 */
public abstract class FragmentStatePagerAdapterEx extends PagerAdapter {

    private FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;
    private HashMap<Object, Fragment> mFragments = new HashMap<Object, Fragment>();
    private HashMap<Object, Fragment.SavedState> mSavedState = new HashMap<Object, Fragment.SavedState>();
    private Fragment mCurrentPrimaryItem;

    public FragmentStatePagerAdapterEx(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /** The key of a page made by getItem. */
    public abstract Object getFragmentKey(Fragment fragment);

    /** The key of the page at position. */
    public abstract Object getItemKey(int position);

    /** Whether the key still belongs to a page of the list. */
    public abstract boolean isKeyValid(Object key);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object key = getItemKey(position);
        Fragment fragment = mFragments.get(key);
        if (fragment != null) {
            return fragment;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        Fragment.SavedState state = mSavedState.get(key);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(key, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        Object key = getFragmentKey(fragment);
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        if (isKeyValid(key)) {
            mSavedState.put(key, mFragmentManager.saveFragmentInstanceState(fragment));
        } else {
            mSavedState.remove(key);
        }
        if (mFragments.get(key) == fragment) {
            mFragments.remove(key);
        }
        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
