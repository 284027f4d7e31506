/*
 * Keeps a fixed list of fragments in one container view and shows the one at a chosen index while
 * hiding the others. The constructor adds every fragment hidden and then shows index 0, so the
 * list must already be complete and in order when it is passed in.
 */
package com.evrovan.health.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * Generic fragment switcher: adds/shows/hides sibling fragments.
 */
public class FragmentSwitcher {

    private ArrayList<Fragment> fragments;

    private int containerId;
    private int currentIndex;
    private FragmentManager fragmentManager;

    public FragmentSwitcher(FragmentManager fragmentManager, int containerId, ArrayList<Fragment> fragments) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.fragments = fragments;
        addAllFragments();
    }

    /**
     * Each fragment is added and hidden in its own transaction before showFragment(0) reveals the
     * first one; an empty list shows nothing.
     */
    private void addAllFragments() {
        for (Fragment fragment : fragments) {
            fragmentManager.beginTransaction().add(containerId, fragment).hide(fragment).commit();
        }
        showFragment(0);
    }

    /**
     * Shows or hides every fragment in one transaction, so at most one is visible afterwards. An
     * index outside the list hides all of them but is still recorded as current.
     */
    public void showFragment(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i == index) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
        currentIndex = index;
    }
}
