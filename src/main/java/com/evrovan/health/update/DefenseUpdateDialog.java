/*
 * Shows a fixed HTML warning in the shared update shell and, on confirmation, opens the bean's
 * update URL in whichever app handles it, instead of downloading inside this app. The text is
 * static, so only the bean passed to setVersionBean affects behaviour, and it must be set before
 * the download button is tapped.
 */
package com.evrovan.health.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.health.R;

public class DefenseUpdateDialog extends UpdateDialogBase {
	private VersionBean versionBean;
	private TextView contentView;

	public DefenseUpdateDialog(Activity activity) {
		super(activity);
		this.suffix = "_defense";
		this.layoutResId = R.layout.update_dialog_defense_content;
	}

	@Override
	protected void onBindContent() {
		TextView title = (TextView) findDialogView(R.id.title);
		title.setText(R.string.defense_title);

		contentView = (TextView) findDialogView(R.id.updatecontentvalue);
		String content = "Acme检测到您当前使用的软件是<font color=\"#ff0000\">非Acme官方正式版</font>，可能存在盗取手机私人信息、监听账号密码等风险，建议您立即更新至官方正式版，保证手机安全。<br><br> 注：为避免安装中的问题，下载成功后请先卸载本软件，再进行安装~";
		// Html.fromHtml turns the font tag into a red span and the br tags into line breaks.
		contentView.setText(Html.fromHtml(content));

		Button upExit = (Button) findDialogView(R.id.upexit);
		upExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button download = (Button) findDialogView(R.id.updownload);
		download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startDownload();
			}

		});

	}

	// 打开更新地址进行下载
	private void startDownload() {
		if (versionBean != null) {
			Uri uri = Uri.parse(versionBean.getUpdateUrl());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setData(uri);
			// context is the application context taken in UpdateDialogBase, and starting an
			// activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public void setVersionBean(VersionBean versionBean) {
		this.versionBean = versionBean;
	}
}
