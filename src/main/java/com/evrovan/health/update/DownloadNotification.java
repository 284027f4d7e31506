/*
 * Keeps a single status-bar notification that tracks an APK download. show starts it,
 * updateProgress refreshes the bar, showFailed turns it into a failure entry that reopens the
 * update flow, and cancel removes it. Every update goes through updateNotification, which rebuilds
 * and reposts the same tagged notification each time. show must come first, because it creates the
 * builder that the other calls reuse and stores the bean that the failure intent carries.
 */
package com.evrovan.health.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrovan.health.R;

public class DownloadNotification {
	/**
	 * Created lazily on first use; the context passed to the first getInstance call is the one
	 * kept for every later call.
	 */
	private static DownloadNotification instance = null;
	private Context context;
	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private String fileName = "";
	private boolean tickerShown = false; // 是否已显示通知弹出

	private VersionBean versionBean = null;

	private DownloadNotification(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) this.context.getSystemService(
				Context.NOTIFICATION_SERVICE);
	}

	public static DownloadNotification getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadNotification(context);
		}
		return instance;
	}

	/**
	 * 开始下载 - 显示通知信息
	 * 
	 * @param bean
	 */
	public void show(VersionBean bean) {
		this.fileName = bean.getApkFileName();
		this.versionBean = bean;
		builder = new Notification.Builder(this.context);
		// Status 1 with total 0 gives a progress bar with max 0 and an empty percent label until
		// real sizes arrive.
		updateNotification(1, 0, 100);
	}

	/**
	 * 取消通知
	 */
	public void cancel() {
		cancelNotification();
	}

	public void showFailed() {
		updateNotification(3, 0, 100);
	}

	public void updateProgress(int total, int done) {
		// The arguments go through in total-then-done order, which matches updateNotification's
		// parameters.
		updateNotification(1, total, done);
	}

	/**
	 * 取消通知
	 */
	private void cancelNotification() {
		// The tag and id must match those passed to notify, or the posted notification would not
		// be removed.
		this.notificationManager.cancel("UpdateDownloadNotification", -10000);
	}

	/**
	 * 更新通知，status：1 下载中，2 下载成功，3 下载失败
	 */
	private synchronized void updateNotification(int status, long total, long done) {

		String statusText = "";
		if (status == 1) {
			statusText = this.context.getString(R.string.downloading);
		} else if (status == 2) {
			statusText = this.context.getString(R.string.download_success);
		} else if (status == 3) {
			statusText = this.context.getString(R.string.download_failed);
		}
		builder.setContentText(statusText);

		String title = this.fileName;
		// 文件名为空
		if (TextUtils.isEmpty(this.fileName)) {
			title = this.context.getResources().getString(R.string.download_unknown_title);
		} else {
			// 还没显示过弹出消息
			if (!tickerShown) {
				String tickerText = this.context.getResources().getString(R.string.download_start);
				builder.setTicker(title + " " + tickerText);
				// show does not clear this flag, so over the singleton's lifetime the ticker text
				// appears only on the first update that has a non-empty file name.
				tickerShown = true;
			} else {
				// 已经显示过弹出消息，将通知消息更新在手机状态栏中
				builder.setTicker(null);
			}
		}

		builder.setContentTitle(title);

		if ((status == 2) || (status == 3)) {
			builder.setContentInfo("");
		} else {
			int max = (int) total;
			int progress = (int) done;
			boolean indeterminate = false;
			builder.setProgress(max, progress, indeterminate);
			String percent = formatPercent(total, done);
			builder.setContentInfo(percent);
		}

		if (status == 3) {
			Intent i = new Intent(context, UpdateEmptyActivity.class);
			i.putExtra("key.version.bean", versionBean);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			// Using the current time as the request code gives each failure its own PendingIntent,
			// so FLAG_UPDATE_CURRENT does not overwrite the bean extra of an earlier one.
			PendingIntent pendingIntent = PendingIntent.getActivity(this.context, (int) System.currentTimeMillis(),
					i, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
		}

		builder.setSmallIcon(R.drawable.ic_launcher);
		Notification notification = builder.build();
		// While downloading, the entry cannot be swiped away; finished or failed entries disappear
		// when tapped.
		if (status == 1) {
			notification.flags |= Notification.FLAG_NO_CLEAR;
		} else {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		try {
			this.notificationManager.notify("UpdateDownloadNotification", -10000,
					notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 格式化下载百分比显示
	 */
	private String formatPercent(long total, long done) {
		String percentBuilder = "";
		// Integer division rounds down: done 50 of total 200 gives 25%, and 199 of 200 gives 99%.
		// A done value at or past total is capped at 100%, and a total of zero or less yields an
		// empty label.
		if (total <= 0) {
			percentBuilder = "";
		} else {
			if (done >= total) {
				percentBuilder = "100" + "%";
			} else {
				long per = (done * 100) / total;
				percentBuilder = per + "%";
			}
		}
		return percentBuilder;
	}

}
