/*
 * Connects the app to the push library and routes push payloads. init defers setup to the caller's
 * looper; setup registers the channel and, once per app version and channel, uploads the channel
 * name as a tag, recording success in preferences. openPushService and closePushService switch the
 * library and the stored allow-push flag together, and the client id is kept in preferences.
 * Clicked and pass-through payloads both reach dispatchAction, which parses the JSON and opens
 * either a web page or an article detail screen.
 */
package com.evrovan.health.push;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.activity.ReadCommonWebActivity;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.utils.AppUtils;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.udp.httprequest.a.b_2;
import com.taltevel.common.util.NetworkUtils;

import org.json.JSONObject;

public class PushController {
	
	/**
	 * Must be called on a thread that has a Looper, because new Handler() binds to the calling
	 * thread's looper; setup then runs on a later turn of that loop rather than inside the caller.
	 */
	public static void init(final Context context) {
		final Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				initPushService(context);
			}
		});
	}
	
	private static void initPushService(Context context) {
		if (context != null) {
			SogouLog.debug("PushController -> initPushService.");
			com.evrovan.udp.push.a_2.a(context, AppUtils.getChannelName(context));
			com.evrovan.udp.push.a_2.b(context);
			
			if (NetworkUtils.isNetworkAvailable(context)) {
				String channelName = AppUtils.getChannelName(context);
				// The key embeds the version code and the channel, so version 12 on channel
				// "store" gives pref_push_upload_app_channel_12_store; a new version or channel
				// produces a fresh key that reads false, so the tag is uploaded again.
				final String uploadChannelKey = "pref_push_upload_app_channel_" + HealthApplication.versionCode + "_" + channelName;
				SogouLog.debug("PushController -> initPushService uploadChannelKey : " + uploadChannelKey);

				boolean uploadChannelSucceed = AppPrefs.getInstance().getBoolean(uploadChannelKey, false);
				SogouLog.debug("PushController -> initPushService uploadChannelSucceed : " + uploadChannelSucceed);

				// Skipped once an earlier upload for this key has succeeded; a failed or non-200
				// attempt leaves the flag false, so the upload is retried on the next init.
				if (!uploadChannelSucceed) {					
					String channelTag = "" + channelName;
					SogouLog.debug("PushController -> initPushService channelTag : " + channelTag);
					// Created on this thread so the preference write in handleMessage runs on this
					// thread's looper, whatever thread the upload callback arrives on; only
					// message what 1 is acted on.
					final Handler addTagHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg != null && msg.what == 1) {
								AppPrefs.getInstance().putBoolean(uploadChannelKey, true);
							}
						}
					};
					
					// The tag request runs off this thread, and only a response code of 200 sends
					// message 1 back to set the flag.
					com.taltevel.common.async.LocalAsync.execute(new Runnable() {				
						@Override
						public void run() {
							//定向标签
							com.evrovan.udp.push.a_2.a(new String[]{channelTag}, false, new b_2() {
								@Override
								public void a(int responseCode, String responseMessage) {
									SogouLog.debug("PushController -> initPushService -> addTag responseCode : " + responseCode);
									if (responseCode == 200) {
										addTagHandler.sendEmptyMessage(1);
									}
								}
							});
						}
					});					
				}
			}
		}
	}
	
	public static void onAppInactive(Context context) {
		if (context != null) {
			SogouLog.debug("PushController -> appInActive.");
			com.evrovan.udp.push.a_2.c(context);
		}		
	}
	
	/**
	 * Both library calls receive true and the preference flag mirrors that; closePushService runs
	 * the same sequence with false.
	 */
	public static void openPushService(Context context) {
		if (context != null) {
			SogouLog.debug("PushController -> openPushService.");
			com.evrovan.udp.push.a_2.b(context, true);
			com.evrovan.udp.push.a_2.a(context, true);
			AppPrefs.getInstance().setFlagIsAllowPushMsg(true);
		}
	}
	
	public static void closePushService(Context context) {
		if (context != null) {
			SogouLog.debug("PushController -> closePushService.");
			com.evrovan.udp.push.a_2.b(context, false);
			com.evrovan.udp.push.a_2.a(context, false);
			AppPrefs.getInstance().setFlagIsAllowPushMsg(false);
		}
	}
	
	/**
	 * Null or empty ids are ignored, so a stored id is never overwritten with a blank one.
	 */
	public static void savePushServiceClientId(Context context, String clientId) {
		if (context != null && !TextUtils.isEmpty(clientId)) {
			SogouLog.debug("PushController -> savePushServiceClientId clientId : " + clientId);
			AppPrefs.getInstance().putString("push_clientId", clientId);
		}
	}
	
	/**
	 * Returns "" both for a null context and when no id has been stored yet.
	 */
	public static String getPushServiceClientId(Context context) {
		if (context == null)
			return "";
		
		SogouLog.debug("PushController -> getPushServiceClientId.");
		return AppPrefs.getInstance().getString("push_clientId", "");
	}
	
	/**
	 * Handles a tapped notification; like handlePayloadMsg, it defers dispatchAction to the
	 * calling thread's looper, so it also needs a Looper thread.
	 */
	public static void doAction(final Context context, final String payload) {
		if (context == null || TextUtils.isEmpty(payload))
			return;
		
		SogouLog.debug("PushController -> doAction payload : " + payload);
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatchAction(context, payload);
			}
		});
	}
	
	public static void handlePayloadMsg(final Context context, final String payload) {
		if (context == null || TextUtils.isEmpty(payload))
			return;
		
		SogouLog.debug("PushController -> handlePayloadMsg payload : " + payload);
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatchAction(context, payload);
			}
		});
	}
	
	/**
	 * Reads action and back_action as ints, and optInt gives 0 when a field is absent; back_action
	 * is passed to the opened screen as uid. Action 1 opens url in a web screen when url is
	 * non-empty. Action 3 builds a NewsEntity from the whole payload and opens it as a
	 * push-sourced detail. Any other value does nothing, and malformed JSON is caught and only
	 * printed.
	 */
	private static void dispatchAction(Context context, String payload) {
		try {
			JSONObject obj = new JSONObject(payload);
			
			int action = obj.optInt("action");
			int uid = obj.optInt("back_action");
			
			switch (action) {
			case 1:
				String url = obj.optString("url");
				if (!TextUtils.isEmpty(url))
					ReadCommonWebActivity.gotoActivityWithNewTaskFlag(context, url, uid);
				break;
			case 3:
				NewsEntity entity = NewsEntity.parseFromJson(payload);
				if (entity != null)
					ReadDetailActivity.gotoActivityWithNewTaskFlag(context, entity, uid, ReadSource.Push);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
