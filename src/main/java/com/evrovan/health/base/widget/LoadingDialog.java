/*
 * Wraps one Dialog and two Runnables posted on a Handler supplied by the caller. showLoading and
 * dismissLoading never touch the dialog directly; they only queue these runnables. Each call first
 * removes the opposite runnable from the handler's queue, so the later call wins.
 */
package com.evrovan.health.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner dialog with an optional message. showLoading only shows it after SHOW_DELAY_MS, so
 * work that finishes sooner never flashes it; dismissLoading cancels a pending show. Both run on
 * the given handler's thread, so they may be called from any thread.
 */
public class LoadingDialog {

    private static final long SHOW_DELAY_MS = 300;

    private Handler mHandler;
    private Dialog mDialog;

    /**
     * This runs only if no dismissLoading came within the delay, because that call removes it from
     * the queue.
     */
    private Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            mDialog.show();
        }
    };

    private Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            // The check skips a dialog that is not showing, as when a dismiss follows a show that
            // was cancelled.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    };

    public LoadingDialog(Context context, Handler handler) {
        this(context, handler, null);
    }

    public LoadingDialog(Context context, Handler handler, String message) {
        mHandler = handler;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so Back does not close it; only dismissLoading does.
        mDialog.setCancelable(false);

        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(context));
        if (!TextUtils.isEmpty(message)) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(padding, 0, 0, 0);
            content.addView(text);
        }
        mDialog.setContentView(content);
    }

    public void showLoading() {
        // A dismiss still queued from an earlier call is dropped, so a quick dismiss followed by
        // show ends with the dialog shown 300ms later.
        mHandler.removeCallbacks(mDismissRunnable);
        mHandler.postDelayed(mShowRunnable, SHOW_DELAY_MS);
    }

    public void dismissLoading() {
        // For example, dismissLoading 100ms after showLoading removes the pending show, and the
        // dialog never appears.
        mHandler.removeCallbacks(mShowRunnable);
        mHandler.post(mDismissRunnable);
    }
}
