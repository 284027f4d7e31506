/*
 * Checks a remote service for a newer app build and, depending on the reply, prompts the user,
 * downloads the package, or starts installing it. The request URL carries the app version, network
 * type, days since first start, channel and an optional location. fetchVersionInfo sends it on a
 * worker thread, and parseVersionXml turns the XML reply into a VersionBean. Worker threads hand
 * dialog display to mainHandler. downloadApk runs its own looper thread and records completion in
 * AppPrefs, which isApkReady reads later to skip a second download.
 */
package com.evrovan.health.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.app.DeviceIdentity;
import com.evrovan.health.app.FeatureFlags;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.callback.HttpManager;
import com.evrovan.health.utils.AppUtils;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.health.utils.LocationUtils;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.async.http.handler.FileResponseHandler;
import com.taltevel.common.util.NetworkUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VersionManager {

    /**
     * Integer codes passed to CheckCallback.onResult. checkUpdateAndPrompt can report all three,
     * while queryUpdate reports only UPDATE_AVAILABLE or NO_UPDATE, even when the fetch fails.
     */
    public static class CheckResult{
        public static int UPDATE_AVAILABLE = 1;
        public static int NO_UPDATE = 2;
        public static int CHECK_FAILED = 3;
    }
    /**
     * Receives one CheckResult code. The thread depends on the caller: queryUpdate posts it
     * through mainHandler, and checkUpdateAndPrompt calls it directly on its worker thread.
     */
    public interface CheckCallback{
        void onResult(int result);
    }

    /**
     * A Handler built without a Looper argument binds to the looper of the thread that initializes
     * this class. Dialogs, background download starts, the defense check and the app exit are all
     * posted through it from worker threads.
     */
    static final Handler mainHandler = new Handler();

    /**
     * Uses whatever location LocationUtils currently returns, possibly null, instead of requesting
     * a fresh fix as checkUpdateInBackground does.
     */
    public static String getVersionUrl(Context context) {
        return buildVersionUrl(context, LocationUtils.getLocation(context));
    }

    /**
     * Returns an empty string when any step throws. fetchVersionInfo then fails to build a URL
     * from it and reports null, so a broken URL surfaces as a missing reply.
     */
    public static String buildVersionUrl(Context context, LocationUtils.CachedLocation loc) {
        String url = "";
        try {
            String netWorkType = NetworkUtils.getNetworkType(context);
            long time = System.currentTimeMillis();
            long instalTime = AppPrefs.getInstance().getFirstStartAppTime();
            // Whole days since first start, counted from 1. Example: 36 hours after the recorded
            // time, elapsed is 129,600,000 ms, integer division gives 1, and adding 1 makes day=2.
            // initInstallTime sets the first-start time, so checkUpdate runs it before any URL is
            // built.
            int day = (int)((time - instalTime) / 1000 / 60 / 60 / 24) + 1;
            url =
                "https://updates.example/update_platform/update.php?appname=healthapp&v=" + HealthApplication.versionName + "&net_type=" + netWorkType + "&day=" + day + "&channelId="
                    + AppUtils.getChannelName(context);
            // Location is appended only when a fix exists. onError in checkUpdateInBackground
            // passes null, so the request still goes out without it.
            if (loc != null) {
                url += "&location=" + loc.toLatLonString();
            }
            SogouLog.debug("VersionManager -> getVersionRequestUrl url = " + url);
        } catch (Exception e) {
            e.printStackTrace();
            url = "";
        }
        return url;
    }

    /**
     * Automatic check entry point. It does nothing unless featureFlagA is set, and network
     * availability is tested after the delay, not at call time.
     */
    public static void checkUpdate(final Context context) {
        initInstallTime();

        // 更新检测
        if (FeatureFlags.featureFlagA) {
            // new Handler() binds to the calling thread's looper, so the caller must be on a
            // thread that has one. The check then runs on that thread 500 ms later and only starts
            // the location request there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        checkUpdateInBackground(context);
                    }
                }
            }, 500);
        }
    }

    /**
     * Stores the first-start time only once. A stored 0 means unset, so later calls keep the
     * original value and the day count keeps growing.
     */
    private static void initInstallTime() {
        // 首次安装时记录当时绝对时间 System.currentTimeMillis()
        if (AppPrefs.getInstance().getFirstStartAppTime() == 0) {
            AppPrefs.getInstance().setFirstStartAppTime(System.currentTimeMillis());
        }
    }

    /**
     * Requests a location first and builds the URL inside the callback, so the version request
     * waits for either a fix or an error.
     */
    private static void checkUpdateInBackground(final Context context) {
        SogouLog.debug("VersionManager -> checkUpdateInBackground.");
        LocationUtils.requestLocation(context, new LocationUtils.LocationCallback() {
            @Override
            public void onError(int i, String s) {
                // 定位失败时不带位置信息继续检测更新
                onLocation(null);
            }

            @Override
            public void onLocation(LocationUtils.CachedLocation loc) {
                // Both location outcomes reach this point, so the fetch always happens once per
                // location reply.
                final String url = buildVersionUrl(context, loc);

                SogouLog.debug("VersionManager -> checkUpdateInBackground. reqUrl : " + url);
                // The fetch runs on a new thread because fetchVersionInfo blocks on the network.
                // The show methods and runDefenseCheck post their dialogs back through
                // mainHandler.
                ThreadRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        // For a newer build the decision order is as follows. A forced update
                        // wins. Otherwise an already downloaded package goes straight to the
                        // install prompt. Otherwise Wi-Fi plus the background flag and a
                        // non-matching channel downloads silently, and anything else shows the
                        // update dialog. A null bean ends the check with no UI, while
                        // runDefenseCheck runs for every non-null bean, even one that is not
                        // newer.
                        VersionBean versionBean = fetchVersionInfo(url);
                        if (versionBean != null) {
                            SogouLog.debug("VersionManager -> checkUpdateInBackground, version = " + versionBean.toString());

                            // 需要更新
                            if (versionBean.getVersionCode() > HealthApplication.versionCode) {
                                // 强制升级
                                if (versionBean.isForceUpdate()) {
                                    showForceUpdateDialog(context, versionBean);
                                } else {
                                    // 如果已经下载过， 直接显示升级， 不弹太多的窗口
                                    if (isApkReady(versionBean)) {
                                        // The install prompt may still stay hidden, because
                                        // showInstallDialog checks the auto-update preference.
                                        showInstallDialog(context, versionBean);
                                    } else {
                                        // 普通升级
                                        // WIFI直接后台下载
                                        if (NetworkUtils.isWifi(context) && shouldDownloadInBackground(context, versionBean)) {
                                            downloadInBackground(versionBean);
                                        } else {
                                            showUpdateDialog(context, versionBean);
                                        }
                                    }
                                }
                            }
                            // 进行渠道排查
                            runDefenseCheck(context, versionBean);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports status only and never shows UI. With no network it returns without starting a
     * thread, so the callback is never invoked. A failed fetch is reported as NO_UPDATE, not
     * CHECK_FAILED.
     */
    public static void queryUpdate(Context context,CheckCallback callback) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            // Uses the cached location, so this call does not wait on location services.
            final String url = getVersionUrl(context);
            ThreadRunner.execute(new Runnable() {
                @Override
                public void run() {
                    VersionBean versionBean = fetchVersionInfo(url);
                    if (versionBean == null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(CheckResult.NO_UPDATE);
                            }
                        });
                    } else {
                        // 需要更新
                        if (versionBean.getVersionCode() > HealthApplication.versionCode) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(CheckResult.UPDATE_AVAILABLE);
                                }
                            });

                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(CheckResult.NO_UPDATE);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * There is no network pre-check here, so an offline fetch returns null and is reported as
     * CHECK_FAILED. The callback runs on the worker thread, before the dialog is posted, so view
     * work inside it must be moved to the main thread by the caller.
     */
    public static void checkUpdateAndPrompt(final Context context, final CheckCallback callback) {
        final String url = getVersionUrl(context);
        ThreadRunner.execute(new Runnable() {
            @Override
            public void run() {
                final VersionBean versionBean = fetchVersionInfo(url);
                if (versionBean != null) {
                    // 需要更新
                    if (versionBean.getVersionCode() > HealthApplication.versionCode) {
                        callback.onResult(CheckResult.UPDATE_AVAILABLE);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only a foreground BaseActivity gets a dialog. An Activity of
                                    // another type makes the cast throw, the catch below swallows
                                    // it, and nothing is shown.
                                    if (context instanceof Activity && ((BaseActivity) context).isActiveInFront()) {
                                        // 已下载过则直接提示安装
                                        if (isApkReady(versionBean)) {
                                            InstallDialog dialog = new InstallDialog((BaseActivity) context);
                                            dialog.setVersionBean(versionBean);
                                            dialog.show();
                                        } else {
                                            ContentUpdateDialog contentUpdateDialog = new ContentUpdateDialog((BaseActivity) context);
                                            contentUpdateDialog.setVersionBean(versionBean);
                                            contentUpdateDialog.showDialog();
                                        }
                                    }
                                } catch (WindowManager.BadTokenException e) {
                                    // 界面已退出时弹窗会失败，忽略
                                } catch (Exception e) {
                                    // 不管出现什么运行时异常，都不应该让程序crash
                                }
                            }
                        });
                    } else {
                        callback.onResult(CheckResult.NO_UPDATE);
                    }
                } else {
                    callback.onResult(CheckResult.CHECK_FAILED);
                }
            }
        });
    }

    /**
     * Both the saved flag and the file must be present. The flag is cleared when a download starts
     * and set only on success, so a partly written file reads as not ready. A deleted file also
     * reads as not ready, even if the flag remains.
     */
    private static boolean isApkReady(VersionBean versionBean) {
        return AppPrefs.getInstance().isVersionUpdateDownloaded(versionBean.getFileName()) && FileUtils.exists(versionBean.getLocalPath());
    }

    /**
     * The posted work only calls download. downloadApk then starts its own thread, so the transfer
     * itself never runs on mainHandler's thread.
     */
    private static void downloadInBackground(final VersionBean versionBean) {
        SogouLog.debug("VersionManager -> downloadInBackground.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                download(versionBean);
            }
        });
    }

    /**
     * Downloads without a listener. The package is saved and the downloaded flag is set, but no
     * progress or completion is reported to anyone.
     */
    public static void download(final VersionBean versionBean) {
        downloadApk(versionBean, null);
    }

    /**
     * Callbacks come from the response handler created on downloadApk's looper thread.
     * startDownload therefore posts the app exit to mainHandler instead of doing it inside
     * onSuccess.
     */
    public interface DownloadListener {

        void onStart();

        void onProgress(int progress, int size);

        void onSuccess(String saveFilePath);

        void onFailure();
    }

    /**
     * A null bean does nothing and the listener is never called. Each call starts a thread that
     * prepares a Looper before creating the response handler, so the client's callbacks have a
     * queue to arrive on. Looper.loop keeps the thread alive until onSuccess or onFailure quits
     * it.
     */
    public static void downloadApk(final VersionBean versionBean, final DownloadListener listener) {
        if (versionBean != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 子线程相关操作
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();
                    try {
                        File saveFile = new File(versionBean.getLocalPath());
                        HttpManager.getSharedClient().get(versionBean.getUpdateUrl(), new FileResponseHandler(saveFile) {
                            @Override
                            public void onStart() {
                                // Cleared at start so that an older file at the same path is not
                                // treated as ready while this download overwrites it.
                                AppPrefs.getInstance().setVersionUpdateDownloaded(versionBean.getFileName(), false);
                                if (listener != null) {
                                    listener.onStart();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File localFile) {
                                SogouLog.info("VersionManager -> downloadNewVersion -> onFailure : " + statusCode);
                                // Quitting lets Looper.loop return, so the download thread
                                // finishes after this callback completes. The listener is still
                                // notified, because this code is already running.
                                looper.quit();
                                if (listener != null) {
                                    listener.onFailure();
                                }
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, File localFile) {
                                SogouLog.info("VersionManager -> downloadNewVersion -> onSuccess : " + statusCode);
                                looper.quit();
                                // The flag is set only after the file is complete, which is the
                                // condition isApkReady relies on.
                                AppPrefs.getInstance().setVersionUpdateDownloaded(versionBean.getFileName(), true);
                                if (listener != null) {
                                    listener.onSuccess(versionBean.getLocalPath());
                                }
                            }

                            @Override
                            public void onProgress(int bytesWritten, int totalSize) {
                                SogouLog.info("VersionManager -> downloadNewVersion -> onProgress bytesWritten : " + bytesWritten);
                                SogouLog.info("VersionManager -> downloadNewVersion -> onProgress totalSize : " + totalSize);
                                if (listener != null) {
                                    listener.onProgress(bytesWritten, totalSize);
                                }
                            }
                        });
                    } catch (Exception | Error e) {
                        // 抛出异常这里捕捉
                        looper.quit();
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                    // Processes the client's callbacks until one of the quit calls above. If the
                    // request threw synchronously, the queue is already quitting, so this returns
                    // at once and the thread ends.
                    Looper.loop();
                }
            }).start();
        }
    }

    /**
     * Shows a notification first, then downloads with a listener. The listener broadcasts each
     * stage under its own action and drives the notification's progress. On success it exits the
     * app and opens the saved package.
     */
    public static void startDownload(final Context context, final VersionBean versionBean) {
        DownloadNotification.getInstance(context).show(versionBean);
        downloadApk(versionBean, new DownloadListener() {

            @Override
            public void onStart() {
                context.sendBroadcast(new Intent("com.evrovan.health.action.DOWNLOAD_VERSION_START"));
            }

            @Override
            public void onProgress(int progress, int size) {
                context.sendBroadcast(new Intent("com.evrovan.health.action.DOWNLOAD_VERSION_PROGRESS"));
                DownloadNotification.getInstance(context).updateProgress(size, progress);
            }

            @Override
            public void onSuccess(final String saveFilePath) {
                context.sendBroadcast(new Intent("com.evrovan.health.action.DOWNLOAD_VERSION_SUCCESS"));
                DownloadNotification.getInstance(context).cancel();
                // Runs on the download thread; closing the activities must happen on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exits first, then passes the saved file to AppUtils.openFile. The
                        // force-update dialog uses the same order when the package is already
                        // ready.
                        HealthApplication.getInstance().exitApp();
                        AppUtils.openFile(context, saveFilePath);
                    }
                });
            }

            @Override
            public void onFailure() {
                context.sendBroadcast(new Intent("com.evrovan.health.action.DOWNLOAD_VERSION_FAILURE"));
                // On failure the notification switches to its failed state. No retry is started
                // here.
                DownloadNotification.getInstance(context).showFailed();
            }

        });
    }

    /**
     * A silent download requires the reply's is_download_background to be true and this app's
     * channel to be absent from the reply's channel list.
     */
    private static boolean shouldDownloadInBackground(Context context, VersionBean versionBean) {
        return versionBean != null && versionBean.isDownloadInBackground() && !isChannelMatch(context, versionBean);
    }

    /**
     * Uses a substring test. A configured value of "ch1,ch2" matches an app channel of "ch2". An
     * empty or missing value never matches, so silent download stays allowed.
     */
    private static boolean isChannelMatch(Context context, VersionBean versionBean) {
        boolean ret = false;
        if (versionBean != null) {
            String configMatchChannel = versionBean.getChannelId();
            ret = !TextUtils.isEmpty(configMatchChannel) && configMatchChannel.contains(AppUtils.getChannelName(context));
        }
        return ret;
    }

    /**
     * Runs on mainHandler's thread for every fetched bean. The dialog's shouldShowUpdate decides
     * whether the check runs at all. DeviceIdentity.checkSignature then runs off the main thread
     * in an AsyncTask.
     */
    private static void runDefenseCheck(final Context context, final VersionBean versionBean) {
        SogouLog.info("VersionManager -> checkDefense.");
        if (versionBean != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final DefenseUpdateDialog defenseUpdateDialog = new DefenseUpdateDialog((BaseActivity) context);
                    if (defenseUpdateDialog.shouldShowUpdate(versionBean)) {
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return runCheck(params);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                onCheckResult(result);
                            }

                            // doInBackground and onPostExecute delegate to these two helpers.
                            // runCheck runs on the AsyncTask's background thread, and
                            // onCheckResult runs on the main thread.
                            protected Boolean runCheck(Void... params) {
                                return DeviceIdentity.checkSignature();
                            }

                            protected void onCheckResult(Boolean result) {
                                // The dialog appears only when checkSignature returned false. A
                                // true result leaves nothing on screen.
                                if (!result) {
                                    defenseUpdateDialog.setVersionBean(versionBean);
                                    defenseUpdateDialog.showDialog();
                                }
                            }
                        }.execute();

                    }
                }
            });
        }
    }

    /**
     * Shown only when the user's auto-update preference allows it. Otherwise a ready package is
     * not announced at all on this path.
     */
    private static void showInstallDialog(final Context context, final VersionBean versionBean) {
        SogouLog.info("VersionManager -> showInstallDialog.");
        if (AppPrefs.getInstance().isVersionUpdateAutoUpdateAllowed()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Non-Activity contexts are skipped silently. An Activity that is not in
                        // the foreground also gets no dialog, and the prompt is not retried later.
                        if (context instanceof Activity) {
                            final InstallDialog dialog = new InstallDialog((Activity) context);
                            BaseActivity activity = (BaseActivity) context;
                            if (activity.isActiveInFront()) {
                                dialog.setVersionBean(versionBean);
                                dialog.show();
                            }

                        }
                    } catch (WindowManager.BadTokenException e) {
                        // 界面已退出时弹窗会失败，忽略
                    } catch (Exception e) {
                        // 不管出现什么运行时异常，都不应该让程序crash
                    }
                }
            });
        }
    }

    /**
     * Unlike the other prompts, this one has no preference or shouldShowUpdate gate. Every newer
     * build flagged as forced gets this dialog while the activity is in front.
     */
    private static void showForceUpdateDialog(final Context context, final VersionBean versionBean) {
        SogouLog.info("VersionManager -> showForceUpdateDialog.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ForceUpdateDialog dialog = new ForceUpdateDialog((Activity) context);
                    BaseActivity activity = (BaseActivity) context;
                    if (activity.isActiveInFront()) {
                        dialog.setVersionBean(versionBean);
                        dialog.setUpdateImmediatelyListener(new ForceUpdateDialog.UpdateImmediatelyListener() {
                            @Override
                            public void onUpdateRequested(View btn) {
                                // If the package is ready, pressing update dismisses the dialog,
                                // exits the app and opens the package. Otherwise it opens a
                                // downloading dialog without dismissing this one.
                                if (isApkReady(versionBean)) {
                                    dialog.dismissMyDialog();
                                    HealthApplication.getInstance().exitApp();
                                    AppUtils.openFile(context, versionBean.getLocalPath());
                                } else {
                                    UpdateDownloadingDialog updateDialog = new UpdateDownloadingDialog((BaseActivity) context);
                                    updateDialog.setNewVersionBean(versionBean);
                                    updateDialog.show();
                                }
                            }
                        });

                        dialog.show();
                    }
                } catch (WindowManager.BadTokenException e) {
                    // 界面已退出时弹窗会失败，忽略
                } catch (Exception e) {
                    // 不管出现什么运行时异常，都不应该让程序crash
                }
            }
        });
    }

    /**
     * The dialog is created before posting, so shouldShowUpdate can decide whether anything is
     * posted at all. The analytics event is recorded only when the dialog was actually shown.
     */
    private static void showUpdateDialog(final Context context, final VersionBean versionBean) {
        SogouLog.info("VersionManager -> showUpdateDialog.");
        final ContentUpdateDialog contentUpdateDialog = new ContentUpdateDialog((Activity) context);
        if (contentUpdateDialog.shouldShowUpdate(versionBean)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseActivity activity = (BaseActivity) context;
                        if (activity.isActiveInFront()) {
                            contentUpdateDialog.setVersionBean(versionBean);
                            contentUpdateDialog.showDialog();
                            AnalyticsHelper.onEvent("update_show");
                        }
                    } catch (WindowManager.BadTokenException e) {
                        // 界面已退出时弹窗会失败，忽略
                    } catch (Exception e) {
                        // 不管出现什么运行时异常，都不应该让程序crash
                    }
                }
            });
        }
    }

    /**
     * Returns null for any failure: an empty or malformed URL, a connection error, an HTTP error
     * status that makes getInputStream throw, or an unparsable reply. Callers treat null as no
     * reply. The stream and connection are released in finally either way.
     */
    private static VersionBean fetchVersionInfo(String url) {
        VersionBean versionBean = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL updateURL = new URL(url);
            conn = (HttpURLConnection) updateURL.openConnection();
            // 设置请求头
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencode");
            // 设置请求方式
            conn.setRequestMethod("GET");
            // 获得数据
            in = conn.getInputStream();
            versionBean = parseVersionXml(in);
        } catch (Exception e) {
            // 发生异常直接忽略，不显示任何错误信息。
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // 忽略
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return versionBean;
    }

    /**
     * Works as a streaming state machine. A known start tag stores the field name in currentTag,
     * and the next text event fills that field and clears currentTag, so text elsewhere is
     * ignored. The bean is created at <version>, so a known field before it throws on the null
     * bean. Any exception stops parsing and returns whatever was built so far, or null.
     */
    private static VersionBean parseVersionXml(InputStream inputStream) {
        VersionBean versionBean = null;
        if (inputStream == null) {
            return versionBean;
        }
        try {
            String currentTag = null;
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = parserFactory.newPullParser();
            pullParser.setInput(inputStream, "UTF-8");
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = pullParser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("version".equals(nodeName)) {
                        // A second <version> element replaces the bean, so the last one in the
                        // reply wins.
                        versionBean = new VersionBean();
                    } else if ("versioncode".equals(nodeName)) {
                        currentTag = "versioncode";
                    } else if ("content".equals(nodeName)) {
                        currentTag = "content";
                    } else if ("updateurl".equals(nodeName)) {
                        currentTag = "updateurl";
                    } else if ("control".equals(nodeName)) {
                        currentTag = "control";
                    } else if ("appversion".equals(nodeName)) {
                        currentTag = "appversion";
                    } else if ("updatetime".equals(nodeName)) {
                        currentTag = "updatetime";
                    } else if ("filesize".equals(nodeName)) {
                        currentTag = "filesize";
                    } else if ("isforceupgrade".equals(nodeName)) {
                        currentTag = "isforceupgrade";
                    } else if ("is_download_background".equals(nodeName)) {
                        currentTag = "is_download_background";
                    }else if ("is_no_download_background_channel".equals(nodeName)) {
                        currentTag = "is_no_download_background_channel";
                    }
                    break;
               case XmlPullParser.TEXT:
                    String str1 = pullParser.getText();
                    if ("versioncode".equals(currentTag)) {
                        // Example: text " 42 " becomes 42. Non-numeric text throws
                        // NumberFormatException, which ends parsing with only the fields read so
                        // far.
                        versionBean.setVersionCode(Integer.parseInt(str1.trim()));
                        currentTag = null;
                    } else if ("content".equals(currentTag)) {
                        // 解析版本描述
                        versionBean.setVersionDesp(str1);
                        // The description is stored untrimmed, unlike the other text fields, so
                        // its surrounding whitespace and line breaks are kept as sent.
                        SogouLog.debugWithTag("jdoe","s = "+str1);
                        currentTag = null;
                    } else if ("updateurl".equals(currentTag)) {
                        // 解析更新地址
                        versionBean.setUpdateUrl(str1);
                        currentTag = null;
                    } else if ("control".equals(currentTag)) {
                        // 解析控制字段
                        versionBean.setControl(Integer.parseInt(str1.trim()));
                        currentTag = null;
                    } else if ("appversion".equals(currentTag)) {
                        versionBean.setVersionName(str1.trim());
                        currentTag = null;
                    } else if ("updatetime".equals(currentTag)) {
                        versionBean.setUpdateTime(str1.trim());
                        currentTag = null;
                    } else if ("filesize".equals(currentTag)) {
                        versionBean.setFileSize(str1.trim());
                        currentTag = null;
                    } else if ("isforceupgrade".equals(currentTag)) {
                        // Boolean.parseBoolean accepts only "true", ignoring case. Any other text,
                        // including "1", yields false.
                        versionBean.setForceUpdate(Boolean.parseBoolean(str1.trim()));
                        currentTag = null;
                    } else if ("is_download_background".equals(currentTag)) {
                        versionBean.setDownloadInBackground(Boolean.parseBoolean(str1.trim()));
                        currentTag = null;
                    } else if ("is_no_download_background_channel".equals(currentTag)) {
                        // This element's text becomes the channel list that isChannelMatch
                        // searches.
                        versionBean.setChannelId(str1.trim());
                        currentTag = null;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
                // Advancing at the bottom means the first event handled is START_DOCUMENT, which
                // falls through to default with no effect.
                eventType = pullParser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionBean;
    }

    /**
     * Starts a new, unpooled thread on each call, so nothing limits how many checks or fetches run
     * at once.
     */
    public static class ThreadRunner {
        public static void execute(Runnable runnable) {
            new Thread(runnable).start();
        }
    }
}
