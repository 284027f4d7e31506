/*
 * Persists app-wide settings and flags in one private SharedPreferences file through the typed
 * helpers of SharedPrefs. Each key has its own getter and setter, and the getter returns the given
 * default when the key was never written. A single instance is built lazily by the nested holder
 * class from the application object, so HealthApplication.getInstance() must already return the
 * application on first use. Every setter goes through a synchronous commit, so a value can be read
 * back as soon as the setter returns. The mid and uid accessors are package-private and back
 * DeviceIdentity, which generates those values once and caches them.
 */
package com.evrovan.health.app;

import android.content.Context;
import android.text.TextUtils;

/**
 * App-level preferences for debug switches, push settings, UI state, etc.
 */
public class AppPrefs extends SharedPrefs {
    /**
     * Private so the holder's INSTANCE is the only object; the name passed up selects the
     * preferences file that every key in this class lives in.
     */
    private AppPrefs(Context context) {
        super(context, "sogouhealth");
    }

    /**
     * The first call loads InstanceHolder, which builds the instance; JVM class initialisation
     * runs that once even if several threads call at the same time.
     */
    public static AppPrefs getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns an empty string while no MID is stored; DeviceIdentity treats empty as missing and
     * then generates and stores one.
     */
    String getMid() {
        return getString("mid", "");
    }

    void setMid(String mid) {
        putString("mid", mid);
    }

    /**
     * Returns an empty string while no UID is stored, which makes DeviceIdentity generate one.
     */
    String getUid() {
        return getString("uid", "");
    }

    void setUid(String uid) {
        putString("uid", uid);
    }

    /**
     * The weixin server defaults to 1, wap and course to 0.
     */
    public int getDebugServerWeixin() {
        return getInt("debug_server_weixin", 1);
    }

    public void setDebugServerWeixin(int id) {
        putInt("debug_server_weixin", id);
    }

    public int getDebugServerCourse() {
        return getInt("debug_server_course", 0);
    }

    public void setDebugServerCourse(int id) {
        putInt("debug_server_course", id);
    }

    public int getDebugServerWap() {
        return getInt("debug_server_wap", 0);
    }

    public void setDebugServerWap(int id) {
        putInt("debug_server_wap", id);
    }

    /**
     * Returns a boxed Long; 0 means no modify time has been recorded yet.
     */
    public Long getCourseListModifyTime() {
        return getLong("course_list_modify_time", 0L);
    }

    public void setCourseListModifyTime(long time) {
        putLong("course_list_modify_time", time);
    }

    public String getHaveCourseNotifySuccess() {
        return getString("have_course_notify_success", "");
    }

    /**
     * Builds a comma-separated list of ids. Appending 12 to an empty value gives "12", and
     * appending 34 to that gives "12,34". Ids are appended without checking whether they are
     * already present.
     */
    public void appendHaveCourseNotifySuccess(int courseId) {
        String value = getHaveCourseNotifySuccess();
        value = value + (!TextUtils.isEmpty(value) ?"," + courseId:courseId);
        putString("have_course_notify_success", value);
    }

    /**
     * Defaults to true, so the proxy cache is on until it is switched off.
     */
    public boolean isDebugLoadProxyCache() {
        return getBoolean("debug_load_proxy_cache", true);
    }

    public void setDebugLoadProxyCache(boolean yes) {
        putBoolean("debug_load_proxy_cache", yes);
    }

    public boolean isDebugLoadImgUseJsbase64() {
        return getBoolean("debug_load_img_use_jsbase64", false);
    }

    public boolean isDebugWebviewDebuggable() {
        return getBoolean("debug_webview_debuggable", false);
    }

    public void setDebugWebviewDebuggable(boolean yes) {
        putBoolean("debug_webview_debuggable", yes);
    }

    public void setDebugLoadImgUseJsbase64(boolean yes) {
        putBoolean("debug_load_img_use_jsbase64", yes);
    }

    /**
     * The caller supplies the default, so the result for a key that was never written depends on
     * the call site.
     */
    public boolean isChannelManagerPageIntro(boolean value) {
        return getBoolean("channel_manager_page_intro", value);
    }

    public void setChannelManagerPageIntro(boolean value) {
        putBoolean("channel_manager_page_intro", value);
    }

    public boolean isReadDetailSwipebackGuideShown() {
        return getBoolean("read_detail_swipeback_guide_shown", false);
    }

    public void setReadDetailSwipebackGuideShown(boolean yes) {
        putBoolean("read_detail_swipeback_guide_shown", yes);
    }

    /**
     * Defaults to true until a setter stores false.
     */
    public boolean isFlagIsChannelDataUpload() {
        return getBoolean("flag_is_channel_data_upload", true);
    }

    public void setFlagIsChannelDataUpload(boolean status) {
        putBoolean("flag_is_channel_data_upload", status);
    }

    public void setWeixinUserInfo(String userinfo) {
        putString("weixin_user_info", userinfo);
    }

    public String getWeixinUserInfo() {
        return getString("weixin_user_info", "");
    }

    public boolean isWeixinLogin() {
        return getBoolean("is_weixin_login", false);
    }

    public void setWeixinLogin(boolean flag) {
        putBoolean("is_weixin_login", flag);
    }

    public String getShareSkillPlatform() {
        return getString("share_skill_platform", "");
    }

    public void setShareSkillPlatform(String platform) {
        putString("share_skill_platform", platform);
    }

    public boolean isFlagLoadCollectDataFromNetserver() {
        return getBoolean("flag_load_collect_data_from_netserver", false);
    }

    public void setFlagLoadCollectDataFromNetserver(boolean status) {
        putBoolean("flag_load_collect_data_from_netserver", status);
    }

    /**
     * Defaults to true, so push messages count as allowed until a setter turns them off.
     */
    public boolean isFlagIsAllowPushMsg() {
        return getBoolean("flag_is_allow_push_msg", true);
    }

    public void setFlagIsAllowPushMsg(boolean status) {
        putBoolean("flag_is_allow_push_msg", status);
    }

    /**
     * The pointer is a plain int that defaults to 0 when nothing was stored.
     */
    public void setOfflineCachePointer(int value) {
        putInt("offline_cache_pointer", value);
    }

    public int getOfflineCachePointer() {
        return getInt("offline_cache_pointer", 0);
    }

    public void setArticleContentFontSize(int fontSize) {
        putInt("setting_article_content_font_size", fontSize);
    }

    public int getArticleContentFontSize() {
        // Defaults to 2 when no size has been saved.
        return getInt("setting_article_content_font_size", 2);
    }

    /**
     * Returns 0 when the first start time was never recorded.
     */
    public long getFirstStartAppTime() {
        return getLong("version_update_first_start_app_time", 0);
    }

    public void setFirstStartAppTime(long time) {
        putLong("version_update_first_start_app_time", time);
    }

    /**
     * Keeps one boolean per download URL. The key is the fixed prefix followed by the whole URL,
     * so each distinct URL gets its own flag, and entries for old URLs stay in the file.
     */
    public boolean isVersionUpdateDownloaded(String url) {
        return getBoolean("version_update_download_status_" + url, false);
    }

    public void setVersionUpdateDownloaded(String url, boolean flag) {
        putBoolean("version_update_download_status_" + url, flag);
    }

    public int getVersionUpdateOnlineVersionCode() {
        return getInt("version_update_online_version_code", 0);
    }

    public void setVersionUpdateOnlineVersionCode(int version) {
        putInt("version_update_online_version_code", version);
    }

    public int getVersionUpdateCancelTimes() {
        return getInt("version_update_cancel_times", 0);
    }

    public void setVersionUpdateCancelTimes(int times) {
        putInt("version_update_cancel_times", times);
    }

    /**
     * The caller passes the default. The time is stored as a string, in whatever format the setter
     * received.
     */
    public String getVersionUpdateLastCancelTime(String defaultVal) {
        return getString("version_update_last_cancel_time", defaultVal);
    }

    public void setVersionUpdateLastCancelTime(String time) {
        putString("version_update_last_cancel_time", time);
    }

    public boolean isVersionUpdateAutoUpdateAllowed() {
        return getBoolean("version_update_is_allow_auto_update", true);
    }

    /**
     * Uses the same per-URL key scheme as the version update download flag.
     */
    public boolean isSplashAdImgDownloaded(String url) {
        return getBoolean("splash_ad_img_download_status_" + url, false);
    }

    public void setSplashAdImgDownloaded(String url, boolean flag) {
        putBoolean("splash_ad_img_download_status_" + url, flag);
    }

    /**
     * Holder idiom: INSTANCE is created when this class is first touched, which happens on the
     * first getInstance call and not when AppPrefs itself loads.
     */
    private static class InstanceHolder {
        private static final AppPrefs INSTANCE = new AppPrefs(HealthApplication.getInstance());
    }
}
