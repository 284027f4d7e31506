/*
 * Provides the shared shell for update prompts and the rule for when an optional update prompt may
 * appear. showDialog builds a full-width dialog and inflates the subclass's layoutResId into its
 * content frame. It then calls onBindContent so the subclass can wire its views through
 * findDialogView before the dialog becomes visible. shouldShowUpdate combines the auto-update
 * preference, the stored online version code, the cancel count and the last cancel date kept in
 * AppPrefs.
 */
package com.evrovan.health.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;

import java.util.Calendar;

public class UpdateDialogBase {
	private final int MODE_NONE = 0;
	private final int MODE_LOADING = 1;
	private final int MODE_DONE = 2;
	/**
	 * Subclasses set this in their constructor; a value of zero or below leaves the content frame
	 * empty.
	 */
	protected int layoutResId = -1;
	protected String suffix;
	protected Dialog dialog;
	protected Context context;
	protected Activity activity;

	public UpdateDialogBase(Activity activity) {
		this.activity = activity;
		context = activity.getApplicationContext();
	}

	public void showDialog() {
		// Showing a dialog for an activity that is finishing can fail with a window token error,
		// so the call returns without showing anything.
		if (activity.isFinishing())
			return;
		dialog = new Dialog(activity, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.update_dialog_base);
		FrameLayout dialogContent = (FrameLayout) findDialogView(R.id.dialog_content);
		if (layoutResId > 0) {
			LayoutInflater.from(context).inflate(layoutResId, dialogContent, true);
		}
		onBindContent();
		dialog.show();
		// After show, the window width is set to the display's pixel width so the dialog spans the
		// screen.
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams loyoutParam = dialog.getWindow().getAttributes();
		loyoutParam.width = display.getWidth();
		dialog.getWindow().setAttributes(loyoutParam);
	}

	protected void onBindContent() {
	}

	/**
	 * Returns null until showDialog has created the dialog, so subclasses can rely on it only from
	 * onBindContent onward.
	 */
	public View findDialogView(int id) {
		if (dialog != null) {
			return dialog.findViewById(id);
		}
		return null;
	}

	public boolean shouldShowUpdate(VersionBean bean) {

		boolean result = false;
		if (bean == null) {
			return result;
		}
		boolean isUpdateAllowed = AppPrefs.getInstance().isVersionUpdateAutoUpdateAllowed();
		// 生成当天日期字符串
		String today = "";
		Calendar ca = Calendar.getInstance();
		int year = ca.get(Calendar.YEAR);// 获取年月日

		int month = ca.get(Calendar.MONTH);// 获取月份
		int day = ca.get(Calendar.DATE);// 获取日
		month = month + 1;
		today = year + "," + month + "," + day;
		// The stored value uses the same "year,month,day" form that ContentUpdateDialog's cancel
		// button writes; today's string is passed in as the argument.
		String lastCancelTime = AppPrefs.getInstance().getVersionUpdateLastCancelTime(today);

		// 时间差与点击取消的次数决定是否提示更新
		int yearSpace = Integer.parseInt(today.split(",")[0]) - Integer.parseInt(lastCancelTime.split(",")[0]);
		int monthSpace = Integer.parseInt(today.split(",")[1]) - Integer.parseInt(lastCancelTime.split(",")[1]);

		// Example: a last cancel on day 10 and today being day 12 of the same month give 12 - 10 +
		// 1 = 3, which meets the three-day interval that applies after one or two cancels.
		int daySpace = Integer.parseInt(today.split(",")[2]) - Integer.parseInt(lastCancelTime.split(",")[2]) + 1; // 用户取消了更新就记为一天

		// 点击取消次数判断需要多久后如果用户打开软件再次弹出更新dialog
		int day_remind = 3;
		int cancel = AppPrefs.getInstance().getVersionUpdateCancelTimes();
		day_remind = resolveRemindInterval(cancel);
		if (isUpdateAllowed) {
			int onlineVersionCode = AppPrefs.getInstance().getVersionUpdateOnlineVersionCode();
			// A version newer than the one last seen resets the cancel count and prompts at once.
			// A stored code of 0 skips this branch and falls through to the date checks.
			if (onlineVersionCode != 0 && onlineVersionCode < bean.getVersionCode()) {
				AppPrefs.getInstance().setVersionUpdateOnlineVersionCode(bean.getVersionCode());
				AppPrefs.getInstance().setVersionUpdateCancelTimes(0);
				result = true;
			} else {
				AppPrefs.getInstance().setVersionUpdateOnlineVersionCode(bean.getVersionCode());
				// A later year or month prompts regardless of the cancel count, even after three
				// or more cancels.
				if (yearSpace > 0 || monthSpace > 0) {
					result = true;
				} else {
					// 同一个月之内
					if (yearSpace == 0 && monthSpace == 0) {
						// With no cancels the interval is 0, and any cancel earlier in the same
						// month gives a daySpace of at least 1, so the prompt shows. An interval
						// of -1 blocks prompts for the rest of the month.
						if (daySpace >= day_remind && day_remind != -1) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Turns the cancel count into days to wait: 0 gives 0, 1 or 2 give 3, and 3 or any other
	 * value, negatives included, gives -1.
	 */
	private int resolveRemindInterval(int cancelTimes) {
		int result = 3;
		switch (cancelTimes) {
		case 0:
			result = 0;
			break;
		case 1:
		case 2:
			result = 3;
			break;

		case 3:
		default:
			result = -1;
			break;
		}
		return result;
	}
}
