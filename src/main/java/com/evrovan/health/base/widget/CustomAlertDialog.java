/*
 * Builds a themed alert dialog with a title bar, message, optional summary and confirm/cancel
 * buttons, reporting presses through DialogCallback. Setters work before or after creation: before
 * onCreate they keep resource ids or the message string in fields, and onCreate applies them once
 * initView has found the views; afterwards they write to the views directly. The static helpers
 * build, configure and show a dialog, dropping any exception thrown on the way. Every dismiss
 * through this class calls onDismiss first, so a button press gives onDismiss and then onCancel or
 * onConfirm.
 */
package com.evrovan.health.base.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.health.R;

/**
 * 公用型的Dialog
 * 
 */
@SuppressLint("NewApi")
public class CustomAlertDialog extends Dialog implements
        android.view.View.OnClickListener {

    /**
     * Pending values waiting for onCreate; 0 or an empty string means not set.
     */
    private int mMsgResId;
    private int mTitleResId;
    private String mMsgInfo = "";
    private TextView titleTv;
    private TextView msgTv;
    private TextView summaryTv;
    private Button cancelBtn;
    private Button okBtn;
    private int mSummaryResId;
    private int mOkResId;
    private int mCancelResId;
    private DialogCallback mCallback;
    private View divider;
    /**
     * Read only in onCreate, so setTitleBarVisible takes effect only when called before the dialog
     * is first shown.
     */
    private boolean isShowTitleBar = true;

    /**
     * Defaults the title to the tips string; the no-title feature is requested here, before
     * onCreate sets the content view.
     */
    public CustomAlertDialog(Context context) {
        super(context, R.style.dialog);
        setCanceledOnTouchOutside(true);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitleResId = R.string.tips;
    }

    /**
     * 显示一个明确对话框
     * 
     * @param context
     * @param msgId
     *            message
     * @param callback
     */
    public static void showDialog(final Context context, final int msgId,
            final SimpleDialogCallback callback) {
        // Any exception while building or showing is dropped, so the caller gets neither a dialog
        // nor a callback.
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setMessage(msgId);
            dialog.setCallback(callback);
            dialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * 显示一个明确对话框
     * 
     * @param context
     * @param msgId
     *            message
     * @param callback
     */
    public static void showDialogWithoutTitle(final Context context,
            final int msgId, int okResId, int cancelResId,
            final SimpleDialogCallback callback) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setMessage(msgId);
            dialog.setBtnResId(okResId, cancelResId);
            dialog.setTitleBarVisible(false);
            dialog.setCallback(callback);
            dialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * 显示一个明确对话框
     * 
     * @param context
     * @param msg
     *            message
     * @param callback
     */
    public static void showDialogWithoutTitle(final Context context,
            final String msg, int okResId, int cancelResId,
            final SimpleDialogCallback callback) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setMessage(msg);
            dialog.setBtnResId(okResId, cancelResId);
            dialog.setTitleBarVisible(false);
            dialog.setCallback(callback);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * @return dialog
     */
    public static CustomAlertDialog genDialogWithoutTitle(final Context context,
            final String msg, int okResId, int cancelResId,
            final SimpleDialogCallback callback) {
        // Builds without showing, leaving show to the caller; returns null if construction threw.
        CustomAlertDialog dialog = null;
        try {
            dialog = new CustomAlertDialog(context);
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setMessage(msg);
            dialog.setBtnResId(okResId, cancelResId);
            dialog.setTitleBarVisible(false);
            dialog.setCallback(callback);
        } catch (Exception e) {
            dialog = null;
        }
        return dialog;
    }

    /**
     * 显示一个对话框（简化方式）
     * 
     */
    public static void showDialog(final Context context, final int titleId,
            final int msgId, final SimpleDialogCallback callback) {
        // A null context shows nothing; an activity context is skipped when destroyed (checked
        // from API 17) or finishing (older versions).
        if (context !=null){
            if (context instanceof Activity){
                Activity activity = (Activity) context;
                if (Build.VERSION.SDK_INT >=17){
                    if (activity.isDestroyed()){
                        return;
                    }
                } else {
                    if (activity.isFinishing()){
                        return;
                    }
                }
            }
            try {
                CustomAlertDialog dialog;
                dialog = new CustomAlertDialog(context);
                dialog.setCanceledOnTouchOutside(true);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setTitle(titleId);
                dialog.setMessage(msgId);
                dialog.setCallback(callback);
                dialog.show();
            } catch (Exception e){
            }
        }
    }

    public void setCallback(DialogCallback callback) {
        this.mCallback = callback;

    }

    @Override
    public void setTitle(int resourceId) {
        // A zero id is ignored, so the title cannot be cleared with it.
        if (resourceId != 0) {
            if (titleTv != null) {
                titleTv.setText(resourceId);
            } else {
                mTitleResId = resourceId;
            }
        }
    }

    public void setMessage(String msgInfo) {
        // A null or empty string is ignored, so this cannot clear the message.
        if (!TextUtils.isEmpty(msgInfo)) {
            if (msgTv != null) {
                msgTv.setText(msgInfo);
            } else {
                mMsgInfo = msgInfo;
            }
        }
    }

    public void setMessage(int resourceId) {
        if (resourceId != 0) {
            if (msgTv != null) {
                msgTv.setText(resourceId);
            } else {
                mMsgResId = resourceId;
            }
        }
    }

    public void setSummary(int resourceId) {
        if (resourceId != 0) {
            if (summaryTv != null) {
                summaryTv.setText(resourceId);
                summaryTv.setVisibility(View.VISIBLE);
            } else {
                mSummaryResId = resourceId;
            }
        }
    }

    public void setBtnResId(int okResId, int cancelResId) {
        // Both ids must be non-zero, otherwise neither button label changes.
        if (cancelResId != 0 && okResId != 0) {
            if (cancelBtn != null) {
                cancelBtn.setText(cancelResId);
            } else {
                mCancelResId = cancelResId;
            }
            if (okBtn != null) {
                okBtn.setText(okResId);
            } else {
                mOkResId = okResId;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);
        // Clears the window's own title through the CharSequence overload; the int overload here
        // drives the layout's title view.
        this.setTitle((String) null);
        initView();
        // A message resource id wins over a string. Example: both set shows the resource text.
        if (mMsgResId != 0) {
        	setMessage(mMsgResId);
        } else if(!TextUtils.isEmpty(mMsgInfo)){
        	setMessage(mMsgInfo);
        }
        if (mTitleResId != 0) {
            setTitle(mTitleResId);
        }
        // The summary line is hidden unless a summary id was stored.
        if (mSummaryResId != 0) {
            setSummary(mSummaryResId);
            summaryTv.setVisibility(View.VISIBLE);
        } else {
            summaryTv.setVisibility(View.GONE);
        }
        if (mOkResId != 0 && mCancelResId != 0) {
            okBtn.setText(mOkResId);
            cancelBtn.setText(mCancelResId);
        }
        if (isShowTitleBar) {
            findViewById(R.id.dlg_titlebar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dlg_titlebar).setVisibility(View.GONE);
        }

    }

    /**
     * The dialog itself handles both buttons through onClick.
     */
    private void initView() {
        titleTv = (TextView)findViewById(R.id.tv_base_dlg_common_title);
        msgTv = (TextView)findViewById(R.id.tv_base_dlg_message);
        summaryTv = (TextView)findViewById(R.id.tv_base_dlg_summery);
        okBtn = (Button)findViewById(R.id.btn_base_dlg_common_confirm);
        cancelBtn = (Button)findViewById(R.id.btn_base_dlg_common_cancel);
        divider = (View)findViewById(R.id.view_base_dlg_common_divider);
        cancelBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
    }

    public void setTitleBarVisible(boolean isShow) {
        this.isShowTitleBar = isShow;
    }

    @Override
    public void onClick(View v) {
        // Each button dismisses first, which fires onDismiss, and then calls its own callback.
        int viewId = v.getId();
        if (viewId == R.id.btn_base_dlg_common_cancel) {
            dismiss();
            if (mCallback != null) {
                mCallback.onCancel();
            }
        } else if (R.id.btn_base_dlg_common_confirm == viewId) {
            dismiss();
            if (mCallback != null) {
                mCallback.onConfirm();
            }
        }
    }

    /**
     * Uses views found in initView, so it works only after the dialog has been created.
     */
    public void removeCancelBtn() {
        cancelBtn.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    public interface DialogCallback {
        public void onCancel();

        public void onConfirm();

        public void onDismiss();
    }

    /**
     * A no-op callback, so callers override only the events they need.
     */
    public static class SimpleDialogCallback implements DialogCallback {

        @Override
        public void onCancel() {
        }

        @Override
        public void onConfirm() {
        }

        @Override
        public void onDismiss() {
        }

    }
    
    /**
     * Dialog.cancel, used by back and outside touches, also ends here, firing onDismiss but not
     * onCancel.
     */
    @Override
    public void dismiss()
    {
    	if (mCallback != null) {
    		mCallback.onDismiss();
    	}
    	super.dismiss();
    }
    
}
