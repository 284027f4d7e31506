/*
 * A non-cancelable progress dialog that runs the APK download itself. show widens the window and
 * starts VersionManager.downloadApk with the bean set through setNewVersionBean, so the bean must
 * be set first; each call to show starts another download. On success the app exits and the
 * downloaded file is opened, and on failure the dialog simply closes. A second back press within
 * three seconds also exits the app.
 */
package com.evrovan.health.update;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.health.R;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.utils.AppUtils;
import com.evrovan.health.utils.SogouLog;

public class UpdateDownloadingDialog extends Dialog {
	private ClipDrawable mClipDrawable;
	private Activity mActivity;
	private volatile boolean backexist = false;
	private VersionBean mVersionBean;
	private TextView txtProgress;

	public UpdateDownloadingDialog(Activity activity) {
		super(activity, R.style.dialog);
		mActivity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_dialog_downloading);
		ImageView imgProgerss = (ImageView) findViewById(R.id.iv_progress);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		// The layout's image must hold a ClipDrawable or this cast fails; the drawable's level
		// decides how much of the image is shown.
		mClipDrawable = (ClipDrawable) imgProgerss.getDrawable();
	}

	/**
	 * 
	 * @param progress
	 *            进度，0~1
	 */
	public void setProgress(double progress) {
		// ClipDrawable levels run from 0 to 10000, so the percentage is scaled by 100: a fraction
		// of 0.25 becomes 25, level 2500 and the label "25%".
		int proValue = (int) (progress * 100);
		SogouLog.info("UpdateDownloadingDialog -> setProgress pregress : " + proValue);
		mClipDrawable.setLevel(proValue * 100);
		txtProgress.setText(proValue + "%");
	}

	public VersionBean getNewVersionBean() {
		return mVersionBean;
	}

	public void setNewVersionBean(VersionBean mNewVersionBean) {
		this.mVersionBean = mNewVersionBean;
	}

	/**
	 * 下载升级版
	 */
	private void downloadNewAPK() {
		if (mVersionBean != null) {
			VersionManager.downloadApk(mVersionBean, new VersionManager.DownloadListener() {

				@Override
				public void onFailure() {
					// Dialog changes must run on the UI thread, so the dismissal is posted through
					// the activity.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissMyDialog();
						}
					});
				}

				@Override
				public void onSuccess(final String fullPath) {
					// Runs on the download thread; the dialog and the activities go on the main thread.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissMyDialog();
							// 直接退出软件
							HealthApplication.getInstance().exitApp();
							// 弹出安装界面
							AppUtils.openFile(mActivity, fullPath);
						}
					});
				}

				@Override
				public void onStart() {
				}

				@Override
				public void onProgress(final int current, final int total) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// For example, current 30 of total 120 gives 0.25; multiplying by 1.0
							// forces floating-point division, since integer division would give 0
							// until the download completes.
							setProgress(current * 1.0 / total);
						}
					});
				}
			});
		}
	}

	@Override
	public void show() {
		// On the first call, super.show runs onCreate, so mClipDrawable and txtProgress exist
		// before the download can report progress.
		super.show();

		Display display = mActivity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams loyoutParam = getWindow().getAttributes();
		loyoutParam.width = display.getWidth();
		getWindow().setAttributes(loyoutParam);
		downloadNewAPK();
	}

	private void dismissMyDialog() {
		this.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!backexist) {
				backexist = true;
				Toast.makeText(mActivity, mActivity.getString(R.string.activity_entry_exit_toast), Toast.LENGTH_SHORT).show();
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
				HealthApplication.getInstance().exitApp();
			}
		}
		// Every key is consumed, so back never dismisses the dialog; the first press sets
		// backexist for 3000 ms, and a second press within that time exits.
		return true;
	}
}
