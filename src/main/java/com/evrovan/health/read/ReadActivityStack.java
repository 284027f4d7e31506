/*
 * Keeps a bounded list of weak references to open reading-detail screens, so that at most ten live
 * ones stay listed. Callers add a screen when it opens and remove it when it closes. Each add then
 * finishes the oldest live screen once the live count goes over the limit. Entries whose activity
 * has already been collected are ignored when counting and matching. They are pruned during
 * removal and while trimming.
 */
package com.evrovan.health.read;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.utils.SogouLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class ReadActivityStack {

    /**
     * Created on the first getInstance call and kept for the life of the process; getInstance
     * takes no lock.
     */
    private static ReadActivityStack instance = null;
    /**
     * Limit on live entries. trimToMaxSize finishes one screen only when the live count is
     * strictly greater than this.
     */
    private final int maxSize = 10;
    /**
     * Oldest entry at the head, newest at the tail. Weak references let a destroyed activity be
     * collected while it is still listed.
     */
    private final LinkedList<WeakReference<BaseActivity>> activities = new LinkedList<>();

    private ReadActivityStack() {
    }

    public static ReadActivityStack getInstance() {
        if (instance == null)
            instance = new ReadActivityStack();
        return instance;
    }

    public void addActivity(ReadDetailActivity activity) {

        // Null and already-listed activities are ignored, so the same activity is never listed
        // twice and trimming only runs after a real add.
        if (activity == null || containsActivity(activity)) {
            return;
        }

        activities.add(new WeakReference<BaseActivity>(activity));
        // With ten live entries, this add makes eleven, and trimming finishes the oldest live one,
        // bringing the count back to ten.
        trimToMaxSize();
    }

    public void removeActivity(ReadDetailActivity activity) {

        if (activity == null)
            return;

        //remove destroyed activity before
        for (Iterator<WeakReference<BaseActivity>> it = activities.iterator(); it.hasNext(); ) {
            // The loop runs over the whole list even after a match, so it also drops every cleared
            // reference it passes.
            WeakReference<BaseActivity> pluginRef = it.next();
            if (pluginRef.get() == null) {
                it.remove();
                continue;
            }

            // Matching is by identity, not equals.
            if (pluginRef.get() != null && pluginRef.get() == activity) {
                it.remove();
                SogouLog.info("remove ReadDetailActivity, " + pluginRef);
            }
        }
    }

    /**
     * remove the old surplus activity.
     */
    private void trimToMaxSize() {

        // Cleared references are not counted, so ten live entries plus any number of dead ones
        // never trigger a finish.
        if (countAlive() > maxSize) {
            WeakReference<BaseActivity> pluginRef = null;
            // pollFirst removes entries from the head. Cleared ones are discarded on the way, and
            // the loop stops after finishing the first live one, so a call finishes at most one
            // activity. If the list runs out, the loop ends on null.
            while ((pluginRef = activities.pollFirst()) != null) {
                if (pluginRef.get() == null) {
                    continue;
                } else {
                    pluginRef.get().finish();
                    SogouLog.info("removefirst ReadDetailActivity, " + pluginRef);
                    break;
                }
            }
        }
    }

    /**
     * Counts only references whose activity has not been collected.
     */
    private int countAlive() {
        int count = 0;
        for (WeakReference<BaseActivity> pluginRef : activities) {
            count = pluginRef.get() != null ? count + 1 : count;
        }
        return count;
    }

    /**
     * Identity comparison that skips cleared references. It backs the duplicate check in
     * addActivity.
     */
    private boolean containsActivity(BaseActivity activity) {

        for (WeakReference<BaseActivity> pluginRef : activities) {
            if (pluginRef.get() != null && pluginRef.get() == activity) {
                return true;
            }
        }
        return false;
    }
}
