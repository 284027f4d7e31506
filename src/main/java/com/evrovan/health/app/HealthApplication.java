/*
 * Sets up the application only in its main process, the one whose name equals the package name.
 * Any other process of the app gets no setup, and getInstance() stays null there. In the main
 * process, initApp publishes the singleton, starts libraries, reads version info, installs an HTTP
 * monitor that reports each request's outcome, schedules a delayed stats report and binds
 * ReadHttpService. The class also tracks registered activities, which exitApp finishes before
 * uploading logs and unbinding the service.
 */
package com.evrovan.health.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.CrashHandler;
import com.evrovan.health.base.LogUploader;
import com.evrovan.health.base.callback.NetworkChecker;
import com.evrovan.health.offline.ReadHttpService;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.utils.MapToJson;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.health.utils.StatsHelper;
import com.evrovan.health.utils.SystemUtils;
import com.taltevel.common.async.http.AsyncRequest;
import com.taltevel.common.async.http.monitor.HttpMonitor;
import com.taltevel.common.imagecache.ImageCacheManager;
import com.taltevel.common.util.DensityUtils;
import com.taltevel.common.util.FileStorage;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HealthApplication extends Application {
	private static HealthApplication instance = null;
	private List<Activity> activities;
	@Override
	public void onCreate() {
		super.onCreate();
		initIfMainProcess();
	}

	private void initIfMainProcess(){
		// If the process name cannot be determined, nothing is initialized, not even in the main
		// process.
		String processName = SystemUtils.getProcessName(this, android.os.Process.myPid());
		if(processName != null){
			boolean isMainProcess = processName.equals(getApplicationContext().getPackageName());
			if(isMainProcess){
				initApp();
			}
		}
	}

	private void initApp() {
		StartupTimer.getInstance().markStart();
		// Early initialization in main application process, for access basic
		// function.
		instance = this;

		// The instance assignment must come before initLibraries, which passes instance to each
		// library's init; reordering would hand them null.
		initCompat(); // no-important
		initLibraries();

		initVersionInfo();
		initHttpMonitor();

		// new Handler() binds to the main looper because onCreate runs on the main thread, so the
		// stats calls run on that thread about 3000 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				StatsHelper.activateOnce(instance);
				StatsHelper.reportHomeLogin();
			}
		}, 3000L);

		// BIND_AUTO_CREATE creates ReadHttpService if it is not already running. The logged
		// boolean only says whether the bind request was accepted, and exitApp undoes the binding
		// through the same serviceConnection.
		SogouLog.debug("application bindService result : " + bindService(new Intent(this, ReadHttpService.class), serviceConnection, Context.BIND_AUTO_CREATE));
	}

	private void initHttpMonitor() {
		AsyncRequest.setNetworkChecker(new NetworkChecker());
		// Each recorder HttpMonitor creates turns a request's result into a string map and sends
		// it both to analytics, together with the duration, and to the log uploader.
		HttpMonitor.setRecorderFactory(new HttpMonitor.RecorderFactory() {
			@Override
			public HttpMonitor.Recorder createRecorder() {
				return new HttpMonitor.Recorder(){
					@Override
					public void onSuccess(URI uri, long duration) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("url", buildUrl(uri));
						map.put("http_success_flag", "1");
						map.put("duration", duration + "");
						report(map, duration);
					}

					@Override
					public void onFailure(URI uri, long duration, int statusCode, Throwable throwable) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("url", buildUrl(uri));
						map.put("http_success_flag", "0");
						map.put("http_code", statusCode + "");
						// A null throwable is recorded as an empty type and message rather than
						// leaving the keys out.
						map.put("http_throwable_type", (throwable != null) ? throwable.getClass().getName() : "");
						map.put("http_throwable_msg", (throwable != null) ? throwable.getMessage() : "");
						map.put("duration", duration + "");
						report(map, duration);
					}

					private void report(HashMap<String, String> map, long duration) {
						AnalyticsHelper.onEventWithDuration("app_interface_info", map, duration);
						// The same map is serialized to JSON for the uploaded log, so that log
						// carries the same fields the analytics event received.
						String parameter = MapToJson.toJsonObject(map).toString();
						parameter = StatsHelper.concatWithHash("1", parameter);
						com.evrovan.health.base.LogUploader.logEvent(HealthApplication.getInstance(), "0", parameter);
					}

					// Keeps the host, path and query but drops the scheme, port and fragment. For
					// host h, path /list and query page=2 the result is h/list?page=2, and an
					// empty query adds no '?'.
					private String buildUrl(URI uri) {
						String url = uri.getHost() + uri.getPath();
						if (!TextUtils.isEmpty(uri.getQuery())) {
							url += "?" + uri.getQuery();
						}
						return url;
					}
				};
			}
		});
	}

	private void initLibraries() {
		// The list is created only here, so addActivity and removeActivity do nothing in processes
		// where initApp never ran.
		activities = new ArrayList<Activity>();
		FileStorage.init("health");
		ImageCacheManager.init(instance, FileUtils.getImageCacheDir());
		DensityUtils.init(instance);
		CrashHandler.getInstance().init(instance);
	}

	@TargetApi(android.os.Build.VERSION_CODES.GINGERBREAD)
	private void initCompat() {
	}

	public static HealthApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		if (activities != null && activity != null) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		if (activities != null && activity != null) {
			activities.remove(activity);
		}
	}

	/**
	 * Finishes every tracked activity, empties the list, clears ReadDataManager, uploads logs and
	 * unbinds the service. unbindService throws if the connection is not bound, for example on a
	 * second call, and the catch turns that into a warning.
	 */
	public void exitApp() {
		if (HealthApplication.getInstance().activities != null) {
			for (int i = 0; i < HealthApplication.getInstance().activities.size(); i++) {
				HealthApplication.getInstance().activities.get(i).finish();
			}
			HealthApplication.getInstance().activities.clear();
		}
		ReadDataManager.getInstance().clearAll();

		LogUploader.uploadAllLogs(this);
		try{
			this.unbindService(this.serviceConnection);
			SogouLog.debug("application unbindService successed");
		}
		catch (Exception e){
			SogouLog.warn("application unbindService ex : " + e);
		}
	}

	public static String versionName = "";
	public static int versionCode = 0;

	/**
	 * If the package lookup fails, versionName and versionCode keep their defaults of an empty
	 * string and 0.
	 */
	private void initVersionInfo() {
		PackageInfo pi;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

			versionName = pi.versionName;
			versionCode = pi.versionCode;

            SogouLog.debug("SogouApplication -> initVersionInfo -> VERSION_NAME : " + versionName);
            SogouLog.debug("SogouApplication -> initVersionInfo -> VERSION_CODE : " + versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public static String channelName = "";

	/**
	 * Only logs connection events; while the bind made with BIND_AUTO_CREATE holds,
	 * ReadHttpService stays created.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			SogouLog.infoWithTag("appdev", "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			SogouLog.infoWithTag("appdev", "onServiceConnected");
		}
	};

}
