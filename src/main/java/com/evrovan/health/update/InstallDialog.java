/*
 * Offers to install an update APK that has already been downloaded, showing the same version
 * fields as the forced-update dialog. Unlike that dialog, it can be dismissed with back or with
 * the close button. setVersionBean must be called before the first show, because initView reads
 * the bean once in onCreate and the install click uses it without a null check. The install button
 * passes the file at VersionBean.getLocalPath to the system installer through an ACTION_VIEW
 * intent.
 */
package com.evrovan.health.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.utils.FileUtils;

import java.io.File;

public class InstallDialog extends Dialog {
	private LinearLayout close;
	private TextView updatecontent;
	
	private VersionBean mNewVersionBean;
	
	private TextView versionValue;
	private TextView updateTimeValue;
	private Button upgradeImstallButton;
	private Activity activity;
	
	public InstallDialog(Activity activity){
		super(activity,R.style.dialog);
		this.activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Cancelable, so back dismisses it; nothing is recorded when the user declines.
		setCancelable(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_dialog_install);
		initView();
	}

	public void setVersionBean(VersionBean versionBean){
		mNewVersionBean = versionBean;
	}
	
	private void initView(){
		TextView title = (TextView) InstallDialog.this
				.findViewById(R.id.title);
		title.setText(R.string.install_newest_text);
		
		close = (LinearLayout) findViewById(R.id.close);
		versionValue = (TextView) findViewById(R.id.versionvalue);
		updateTimeValue = (TextView) findViewById(R.id.updatetimevalue);
		updatecontent = (TextView) findViewById(R.id.updatecontentvalue);
		if (mNewVersionBean != null) {
			versionValue.setText(mNewVersionBean.getVersionName());
			updateTimeValue.setText(mNewVersionBean.getUpdateTime());
			updatecontent.setText(separatePartStringShowColor(activity.getResources().getString(R.string.update_content_label)+ mNewVersionBean.getVersionDesp().trim()));
		}
		upgradeImstallButton = (Button)findViewById(R.id.upgrade_install);
		upgradeImstallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes even when the APK file is missing, and in that case installApk
				// does nothing.
				dismiss();
				installApk(mNewVersionBean);
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	private void installApk(VersionBean mNewVersionBean2) {
		String apkPath = mNewVersionBean2.getLocalPath();
		// Only an existing file is offered to the installer; if the file has been deleted, the
		// request is silently dropped.
		if (FileUtils.exists(apkPath)) {
			Uri data = Uri.fromFile(new File(apkPath));
			Intent installIntent = new Intent();
			installIntent.setAction(Intent.ACTION_VIEW);
			// This MIME type makes the package installer the handler for the file URI.
			installIntent.setDataAndType(data,
					"application/vnd.android.package-archive");
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(installIntent); // 其他程序执行安装动作。
		} 
	}
	
	/**
	 * 将文本中的前一部分用灰色显示
	 */
	protected SpannableStringBuilder separatePartStringShowColor(String textContent) {
		SpannableStringBuilder builder = new SpannableStringBuilder(textContent);
		ForegroundColorSpan colorGray = new ForegroundColorSpan(activity.getResources().getColor(R.color.text_b0b0b0));
		// Greys the first five characters, as in ForceUpdateDialog; content shorter than that
		// makes setSpan throw.
		int colorLenth = 5;
		// 字体覆盖
		builder.setSpan(colorGray, 0, colorLenth, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}
}
