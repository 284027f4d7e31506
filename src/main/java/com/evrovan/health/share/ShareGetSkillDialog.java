/*
 * Shows a non-cancelable-by-outside-tap tip with the platform type filled into a string resource.
 * A static instance field allows only one such dialog at a time. show opens a new one only while
 * instance is null, and the button and back key both clear it. The button dismisses the dialog,
 * then calls the caller's listener.
 */
package com.evrovan.health.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.evrovan.health.R;
import com.evrovan.widget.STextView;

public class ShareGetSkillDialog extends Dialog {
	
	/**
	 * Static, so it keeps the dialog, and through it the context it was created with, until the
	 * button or cancel clears it.
	 */
	private static ShareGetSkillDialog instance = null;
	private View.OnClickListener mOnClickListener;
	private String mPlatformType;
	
	public static void show(Context context, String platformType, View.OnClickListener onClickListener) {
		// A call while a dialog is already open is ignored, even with a different platform or
		// listener.
		if(instance == null) {
			instance = new ShareGetSkillDialog(context, platformType, onClickListener);
			instance.show();
		}
	}
	
	private ShareGetSkillDialog(Context context, String platformType, View.OnClickListener onClickListener){
		super(context, R.style.dialog);
		mOnClickListener = onClickListener;
		mPlatformType = platformType;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share_getskill);
		// Outside taps do not close it. The button closes it and clears instance, and so does the back key.
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				instance = null;
			}
		});
		findViewById(R.id.btn_share_getskill_dlg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
                        // Cleared before the listener runs, so the listener can call show again
                        // and open a new dialog.
                        instance = null;
						if(null != mOnClickListener) {
							mOnClickListener.onClick(v);
						}
					}
				});
		
		((STextView)findViewById(R.id.tv_share_getskill_tip)).setText(
				getContext().getString(R.string.share_getskill_tip, mPlatformType));
		
	}
	
}
