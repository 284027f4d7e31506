/*
 * A non-cancelable dialog that blocks the app until the user either updates or quits. The version
 * fields are filled once in onCreate, so setVersionBean must be called before the first show. The
 * upgrade button only forwards the click to the UpdateImmediatelyListener, which the caller must
 * set before the user can tap it. The close button and a second back press within three seconds
 * both end the app through HealthApplication rather than dismissing the dialog.
 */
package com.evrovan.health.update;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.health.R;
import com.evrovan.health.app.HealthApplication;

public class ForceUpdateDialog extends Dialog {
	private LinearLayout close;
	private TextView updatecontent;
	private VersionBean mNewVersionBean;

	private TextView versionValue;
	private TextView updateTimeValue;
	private Button upgradeImmediatelyButton;
	private Activity activity;
	private UpdateImmediatelyListener updateImmediatelyListener;

	/**
	 * The caller supplies this callback to start the actual upgrade; the dialog stays open unless
	 * the caller then calls dismissMyDialog.
	 */
	public interface UpdateImmediatelyListener {
		void onUpdateRequested(View v);
	}
	
	public ForceUpdateDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_dialog_force);
		initView();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press shows a toast and sets the flag; a worker thread clears it after
		// 3000 ms, so a second press within that window exits the app.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!backexist) {
				backexist = true;
				Toast.makeText(activity, activity.getString(R.string.activity_entry_exit_toast), Toast.LENGTH_SHORT).show();
				new Thread(new Runnable() {
					@Override
					public void run() {

						try {
							Thread.sleep(3000);
							backexist = false;
						} catch (InterruptedException e) {
						}
					}
				}).start();

			} else {
				exitApp();
			}
		}
		// Returning true consumes every key, back included, so the default back handling never
		// dismisses this dialog.
		return true;
	}

	private void exitApp() {
		HealthApplication.getInstance().exitApp();
	}

	public void dismissMyDialog() {
		this.dismiss();
	}

	/**
	 * Volatile because the background sleep thread clears it while the UI thread reads it.
	 */
	private volatile boolean backexist = false;

	public void setVersionBean(VersionBean versionBean) {
		mNewVersionBean = versionBean;
	}

	private void initView() {
		TextView title = (TextView) ForceUpdateDialog.this.findViewById(R.id.title);
		title.setText(R.string.about_upgrade_text);

		close = (LinearLayout) findViewById(R.id.close);
		versionValue = (TextView) findViewById(R.id.versionvalue);
		updateTimeValue = (TextView) findViewById(R.id.updatetimevalue);
		updatecontent = (TextView) findViewById(R.id.updatecontentvalue);
		if (mNewVersionBean != null) {
			versionValue.setText(mNewVersionBean.getVersionName());
			updateTimeValue.setText(mNewVersionBean.getUpdateTime());
			updatecontent.setText(separatePartStringShowColor(activity.getResources().getString(R.string.update_content_label)+ mNewVersionBean.getVersionDesp().trim()));
		}
		upgradeImmediatelyButton = (Button) findViewById(R.id.upgrade_immediately);
		upgradeImmediatelyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateImmediatelyListener.onUpdateRequested(v);
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitApp();
			}
		});

	}
	
	/**
	 * 将文本中的前一部分用灰色显示
	 */
	protected SpannableStringBuilder separatePartStringShowColor(String textContent) {
		SpannableStringBuilder builder = new SpannableStringBuilder(textContent);
		ForegroundColorSpan colorGray = new ForegroundColorSpan(activity.getResources().getColor(R.color.text_b0b0b0));
		// The first five characters are greyed to cover the label that initView puts before the
		// notes; text shorter than five characters would make setSpan throw an
		// IndexOutOfBoundsException.
		int colorLenth = 5;
		// 字体覆盖
		builder.setSpan(colorGray, 0, colorLenth, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}
	
	public void setUpdateImmediatelyListener(UpdateImmediatelyListener updateImmediatelyListener) {
		this.updateImmediatelyListener = updateImmediatelyListener;
	}
}
