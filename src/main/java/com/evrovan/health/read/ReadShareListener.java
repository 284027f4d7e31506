/*
 * Share listener for one news item that logs an analytics event per platform and adds the item to
 * ShareHistoryDb on a LocalAsync task. For qq and qzone the history is written as soon as the
 * platform is selected. For every other platform it is written only in onComplete.
 */
package com.evrovan.health.read;

import android.text.TextUtils;

import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.share.DefaultSharePlatformActionListener;
import com.evrovan.health.share.core.Platform;
import com.evrovan.health.sharehistory.ShareHistoryDb;
import com.taltevel.common.async.LocalAsync;

import java.util.HashMap;

public class ReadShareListener extends DefaultSharePlatformActionListener {

	private NewsEntity readInfo;

	public ReadShareListener(NewsEntity info) {
		this.readInfo = info;
	}

	@Override
	public void onSelected(Platform platform, int action) {
		super.onSelected(platform, action);
		// For qq and qzone, the history write happens here, on selection.
		if (isQqFamily(platform)) {
			syncShareHistory();
		}

		// Platforms not named in shareStatName get null and are skipped by the isEmpty check.
		String eventType = shareStatName(platform);
		if (!TextUtils.isEmpty(eventType)) {
			AnalyticsHelper.onEvent(eventType);
		}
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> data) {
		super.onComplete(platform, action, data);
		// Excludes qq and qzone, so each platform takes exactly one of the two history-write
		// paths.
		if (!isQqFamily(platform)) {
			syncShareHistory();
		}
	}

	private boolean isQqFamily(Platform platform) {
		// Exact, case-sensitive comparison. getName must not return null.
		return platform.getName().equals("qq")
				|| platform.getName().equals("qzone");
	}

	private void syncShareHistory() {
		LocalAsync.execute(new Runnable() {
			@Override
			public void run() {
				// readInfo is fixed at construction, so every share through this listener records
				// the same item.
				ShareHistoryDb.addRecord(readInfo);
			}
		});
	}

	private String shareStatName(Platform platform) {

		String eventId;
		switch (platform.getName()) {
		case "wechat":
			eventId = "reading_page_bottom_share_weixinfriend";
			break;
		case "moments":
			eventId = "reading_page_bottom_share_friendcircle";
			break;
		case "qq":
			eventId = "reading_page_bottom_share_QQ";
			break;
		case "qzone":
			eventId = "reading_page_bottom_share_Qzone";
			break;
		case "weibo":
			eventId = "reading_page_bottom_share_sinaweibo";
			break;
		default:
			eventId = null;
			break;
		}
		return eventId;
	}

}
