/*
 * Answers JavaScript alert, confirm and prompt requests with native dialogs. A request is
 * cancelled at once instead when the activity reports that it is finishing or destroyed, or when
 * canShowDialog refuses. Each entry point wraps the JsResult or JsPromptResult in a holder that
 * forwards only the first confirm or cancel, because the button, cancel, dismiss and
 * activity-destroy callbacks of one dialog can all fire for the same request. Each dialog shown
 * registers a destroy listener on its activity that cancels it, and that in turn cancels the
 * pending result. The view and url parameters are passed along but never read.
 */
package com.evrovan.health.base.widget.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.widget.SEditText;
import com.evrovan.widget.STextView;
import com.evrovan.widget.SWebView;

/**
 * support web dialog, like alert, confirm, prompt
 * 
 */
public class WebViewDialogs {

    /**
     * Returns true on both paths, because the request is settled here either by the dialog or by
     * the immediate cancel.
     */
    public static boolean showAlert(
        BaseActivity activity, SWebView view, String url, String message, JsResult result) {
        if (false == activity.isFinishOrDestroy() && canShowDialog(activity)) {
            return showAlertDialog(activity, view, url, message, new ResultHolder(result));
        }
        else {
            // Cancelling at once releases the page, which otherwise waits for an answer to its
            // pending dialog.
            result.cancel();
        }
        return true;
    }

    public static boolean showConfirm(BaseActivity activity, SWebView view, String url, String message, JsResult result) {
        if (false == activity.isFinishOrDestroy() && canShowDialog(activity)) {
            return showConfirmDialog(
                activity, view, url, message, new ResultHolder(result));
        }
        else {
            result.cancel();
        }
        return true;
    }

    /**
     * Runs the same checks as showAlert; a refused prompt is cancelled, so the page gets no typed
     * value.
     */
    public static boolean showPrompt(BaseActivity activity, SWebView view, String url, String message,
                                     String defaultValue, JsPromptResult result) {
        if (false == activity.isFinishOrDestroy() && canShowDialog(activity)) {
            return showPromptDialog(
                activity, view, url, message, defaultValue, new PromptHolder(result));
        }
        else {
            result.cancel();
        }
        return true;
    }

    /**
     * Makes sure a JsResult is answered at most once: the first confirm or cancel wins, and later
     * calls do nothing. For example, OK runs confirm, the dialog then dismisses, and onDismiss
     * sees done and skips.
     */
    private static class ResultHolder {
        private JsResult result;
        private boolean done = false;

        public ResultHolder(JsResult result) {
            this.result = result;
        }

        public void confirm() {
            if (!done) {
                result.confirm();
                done = true;
            }
        }

        public void cancel() {
            if (!done) {
                result.cancel();
                done = true;
            }
        }

        public boolean isDone() {
            return done;
        }
    }

    /**
     * Applies the same once-only rule to a prompt result, whose confirm carries the typed text.
     */
    private static class PromptHolder {
        private JsPromptResult promptResult;
        private boolean done = false;

        public PromptHolder(JsPromptResult promptResult) {
            this.promptResult = promptResult;
        }

        public void confirm(String value) {
            if (!done) {
                promptResult.confirm(value);
                done = true;
            }
        }

        public void cancel() {
            if (!done) {
                promptResult.cancel();
                done = true;
            }
        }

        public boolean isDone() {
            return done;
        }
    }

    private static boolean showAlertDialog(BaseActivity activity, SWebView view, String url, String message,
                                           final ResultHolder holder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.tips);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                holder.confirm();
            }
        });
        // The back key reaches the cancel listener, which settles the result as cancelled.
        builder.setCancelable(true);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                holder.cancel();
            }
        });
        // show builds and displays the dialog, and the dismiss listener is attached to the
        // instance it returns.
        final AlertDialog dialog = builder.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Catches closes that bypass both the button and the cancel listener, such as a
                // direct dismiss, so these still settle the result.
                if (!holder.isDone()) {
                    holder.cancel();
                }
            }
        });

        // On activity destroy, cancel runs the cancel listener and then dismisses the dialog; the
        // holder makes sure only the first of these answers the result.
        activity.addOnDestroyListener(new BaseActivity.OnDestroyListener() {
            @Override
            public void onActivityDestroy() {
                dialog.cancel();
            }
        });
        return true;
    }

    private static boolean showConfirmDialog(BaseActivity activity, SWebView view, String url, String message,
                                             final ResultHolder holder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.tips);

        builder.setMessage(message);

        // OK confirms and Cancel cancels, so the page's confirm() receives true or false.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                holder.confirm();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                holder.cancel();
            }
        });

        builder.setCancelable(true);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                holder.cancel();
            }
        });
        final AlertDialog dialog = builder.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!holder.isDone()) {
                    holder.cancel();
                }
            }
        });

        activity.addOnDestroyListener(new BaseActivity.OnDestroyListener() {
            @Override
            public void onActivityDestroy() {
                dialog.cancel();
            }
        });

        return true;
    }

    private static boolean showPromptDialog(BaseActivity activity, SWebView view, String url, String message,
                                            String defaultValue, final PromptHolder holder) {
        // Inflated with no parent because the dialog hosts it through setView; the message and
        // default text are filled in before the dialog is shown.
        final View promptView = LayoutInflater.from(activity).inflate(R.layout.dialog_base_javascript_prompt, null);
        STextView tvMessage = (STextView) promptView.findViewById(R.id.tv_base_dlg_jsprompt_msg);
        tvMessage.setText(message);
        SEditText etInput = (SEditText) promptView.findViewById(R.id.edit_base_dlg_jsprompt_input);
        etInput.setText(defaultValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.tips).setView(promptView)
                                                                        .setCancelable(true)
                                                                        .setPositiveButton(android.R.string.ok,
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(
                                                                                    DialogInterface dialog, int which) {
                                                                                    // The text is read at click time, so edits made
                                                                                    // while the dialog was open are included.
                                                                                    SEditText etInput = (SEditText) promptView.findViewById(R.id.edit_base_dlg_jsprompt_input);
                                                                                    String value = etInput.getText().toString();
                                                                                    holder.confirm(value);
                                                                                }
                                                                            })
                                                                        .setNegativeButton(android.R.string.cancel,
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(
                                                                                    DialogInterface dialog, int which) {
                                                                                    holder.cancel();
                                                                                }
                                                                            })
                                                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                            public void onCancel(DialogInterface dialog) {
                                                                                holder.cancel();
                                                                            }
                                                                        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog1) {
                holder.cancel();
            }
        });
        final AlertDialog dialog = builder.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!holder.isDone()) {
                    holder.cancel();
                }
            }
        });

        activity.addOnDestroyListener(new BaseActivity.OnDestroyListener() {
            @Override
            public void onActivityDestroy() {
                dialog.cancel();
            }
        });
        return true;
    }

    /**
     * True only for a SwipeBackActivity whose swipe is idle; with any other activity type, all
     * three entry points cancel their request at once.
     */
    private static boolean canShowDialog(Activity activity) {
        return activity instanceof SwipeBackActivity && ((SwipeBackActivity) activity).isSwipeIdle();
    }
}
