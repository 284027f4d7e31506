/*
 * Runs the subclass's onTick once, delayMillis after schedule, on the given Handler, and only if
 * the activity, held through a WeakReference, still exists and reports isActiveInFront. The
 * scheduled flag stops repeated schedule calls from posting twice; cancel removes any pending post
 * and calls onStop once onTick has run.
 */
package com.evrovan.health.base.widget;

import android.os.Handler;

import com.evrovan.health.app.BaseActivity;

import java.lang.ref.WeakReference;

public abstract class DelayedTask {

    private boolean hasRun = false;
    private boolean scheduled = false;
    private WeakReference<BaseActivity> activityRef;
    private Handler handler;
    private int delayMillis;

    protected WeakReference<BaseActivity> getActivityRef(){
        return activityRef;
    }

    public DelayedTask(BaseActivity activity, Handler handler, int delayMillis) {
        this.activityRef = new WeakReference<BaseActivity>(activity);
        this.handler = handler;
        this.delayMillis = delayMillis;
    }

    public DelayedTask(BaseActivity activity, Handler handler) {
        // Default delay is 300 ms.
        this(activity, handler, 300);
    }

    public void schedule() {
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(task, delayMillis);
        }
    }

    public void cancel() {
        scheduled = false;
        handler.removeCallbacks(task);
        // hasRun is only ever set to true, so after one onTick every later cancel calls onStop;
        // exceptions from it are printed, not thrown.
        if (hasRun) {
            try {
                onStop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Runnable task = new Runnable() {
        @Override
        public void run() {
            if (activityRef.get() != null) {
                if (activityRef.get().isActiveInFront()) {
                    DelayedTask.this.onTick();
                    hasRun = true;
                    return;
                }
            }
            // The activity is gone or not in front: the flag is cleared so a later schedule can
            // post again, whereas after a run it stays set and schedule does nothing until cancel.
            scheduled = false;
        }
    };

    protected abstract void onTick();

    protected abstract void onStop();

}
