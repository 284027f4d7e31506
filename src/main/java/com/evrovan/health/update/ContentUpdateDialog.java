/*
 * Shows the regular update prompt inside the shared shell from UpdateDialogBase, filling in the
 * version name, update time and notes from a VersionBean. setVersionBean has to be called before
 * showDialog, because the base calls onBindContent during showDialog and the bean is read only
 * then. The cancel button records a cancel count and date in AppPrefs, which
 * UpdateDialogBase.shouldShowUpdate later reads to decide when to prompt again. The download
 * button hands the bean to VersionManager.
 */
package com.evrovan.health.update;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.base.AnalyticsHelper;

import java.util.Calendar;

public class ContentUpdateDialog extends UpdateDialogBase {

	private TextView updateContentText;
	private TextView versionText;
	private TextView updateTimeText;
	private VersionBean versionBean;

	public ContentUpdateDialog(Activity activity) {
		super(activity);
		this.suffix = "_update";
		this.layoutResId = R.layout.update_dialog_content;
	}

	public void setVersionBean(VersionBean versionBean) {
		this.versionBean = versionBean;
	}

	@Override
	protected void onBindContent() {
		super.onBindContent();
		TextView title = (TextView) findDialogView(R.id.title);
		title.setText(R.string.about_upgrade_text);

		versionText = (TextView) findDialogView(R.id.versionvalue);
		updateTimeText = (TextView) findDialogView(R.id.updatetimevalue);
		updateContentText = (TextView) findDialogView(R.id.updatecontentvalue);
		if (versionBean != null) {
			versionText.setText(versionBean.getVersionName());
			updateTimeText.setText(versionBean.getUpdateTime());
			updateContentText.setText(versionBean.getVersionDesp().trim());
		}

		LinearLayout close = (LinearLayout) findDialogView(R.id.close);
		// Close only dismisses; unlike the cancel button it leaves the cancel count and date
		// unchanged, so it does not delay the next prompt.
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button upExit = (Button) findDialogView(R.id.upexit);
		upExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each cancel raises the stored count, e.g. 1 becomes 2; shouldShowUpdate turns 1
				// or 2 cancels into a three-day wait and 3 or more into no prompt for the rest of
				// that month.
				int cancel = AppPrefs.getInstance().getVersionUpdateCancelTimes();
				cancel = cancel + 1;
				AppPrefs.getInstance().setVersionUpdateCancelTimes(cancel);
				Calendar ca = Calendar.getInstance();
				int year = ca.get(Calendar.YEAR);// 获取年月日
				int month = ca.get(Calendar.MONTH);// 获取月份
				int day = ca.get(Calendar.DATE);// 获取日
				// Calendar.MONTH is zero-based, so one is added to store the calendar month; the
				// string must keep its "year,month,day" comma layout because shouldShowUpdate
				// splits it on commas.
				month = month + 1;
				String lastCancelTime = year + "," + month + "," + day;
				AppPrefs.getInstance().setVersionUpdateLastCancelTime(lastCancelTime);
				AnalyticsHelper.onEvent("update_no");
				dialog.dismiss();
			}
		});

		Button download = (Button) findDialogView(R.id.updownload);
		download.setText(context.getResources().getString(R.string.update));
		download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AnalyticsHelper.onEvent("update_yes");
				startDownload();
			}

		});
	}

	private void startDownload() {

		// Without a bean nothing starts, even though the click has already dismissed the dialog.
		if (versionBean != null) {
			VersionManager.startDownload(context, versionBean);
		}
	}

}
