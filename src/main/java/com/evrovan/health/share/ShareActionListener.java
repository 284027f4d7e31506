/*
 * Turns share callbacks into user feedback using the given context. Completion, error and
 * exception each show a toast and log with the current thread id. Cancel and select are ignored.
 * Exceptions show a no-network message when the device is offline and a generic failure otherwise.
 */
package com.evrovan.health.share;

import android.content.Context;

import com.evrovan.health.R;
import com.evrovan.health.share.core.Platform;
import com.evrovan.health.share.core.PlatformActionListener;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.ToastUtils;

import java.util.HashMap;

/**
 * <p>
 * ShareSDK api，分享回调
 * </p>
 */
public class ShareActionListener implements PlatformActionListener {

	private Context mContext;

	public ShareActionListener(Context context) {
		mContext = context;
	}

	@Override
	public void onCancel(Platform platform, int action) {

	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		ToastUtils.show(mContext, R.string.share_success);
		// The thread id is logged because the toast is shown from whichever thread delivers the
		// callback.
		String msg = platform.getName() + " thread = "
				+ Thread.currentThread().getId() + ", share complete";
		SogouLog.info(msg);
	}

	@Override
	public void onError(Platform platform, int action, int errorCode,
			String message) {
		ToastUtils.show(mContext, R.string.share_fail);
		String msg = platform.getName() + " thread = "
				+ Thread.currentThread().getId() + ", onError, " + "errorCode = " + errorCode
				+ " errorMessage = " + message;
		SogouLog.info(msg);
	}

	@Override
	public void onException(Platform platform, int action, Throwable throwable) {
		SogouLog.info("thread = " + Thread.currentThread().getId()
				+ ", onException, e : " + throwable);
		// The network is checked when the exception arrives, not when the share started, so the
		// message reflects the connection at that moment.
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			ToastUtils.show(mContext, mContext.getString(R.string.network_no_alert));
		} else {
			ToastUtils.show(mContext, mContext.getString(R.string.share_fail));
		}
	}

	@Override
	public void onSelected(Platform platform, int action) {

	}
}
