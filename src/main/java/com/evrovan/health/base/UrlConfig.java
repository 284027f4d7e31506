/*
 * Builds the URLs the app requests and keeps a process-wide map from an id to a page URL. Three
 * static tables map integer indices to a base URL and a display label for selectable online,
 * search and course servers. Lookups work in both directions, by index and by label. Request URLs
 * are assembled from fixed strings. The search and suggest builders percent-encode user input as
 * UTF-8, and search also appends the app key, the DeviceIdentity id and the app version code.
 */
package com.evrovan.health.base;

import android.annotation.SuppressLint;
import android.util.Pair;
import android.text.TextUtils;

import com.evrovan.health.app.DeviceIdentity;
import com.evrovan.health.app.HealthApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlConfig {
    /**
     * Written by cacheUrl and read by getCachedUrl; a plain HashMap, so callers on different
     * threads must coordinate access themselves.
     */
    private static final Map<String, String> urlCache = new HashMap<String, String>();

    /**
     * Each table maps an index to a (base URL, display label) pair, with keys from 0 upward. The
     * SuppressLint silences the lint hint to use SparseArray for Integer keys.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Pair<String, String>> onlineServers = new HashMap<Integer, Pair<String, String>>();
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Pair<String, String>> searchServers = new HashMap<Integer, Pair<String, String>>();
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Pair<String, String>> courseServers = new HashMap<Integer, Pair<String, String>>();
    /**
     * Sent as the "pid" query parameter by buildSearchUrl.
     */
    private static String appKey = "YOUR_APP_PID";
    private static String emptyPlaceholder = "";

    static {
        // online sa baseUrl list
        onlineServers.put(0, new Pair<String, String>("http://wxtop.sa.example", "线上"));
        onlineServers.put(1, new Pair<String, String>("http://203.0.113.10:10182", "内测服务器"));
        onlineServers.put(2, new Pair<String, String>("http://203.0.113.10:10182", "张三内测服务器"));
        // search baseUrl list
        searchServers.put(0, new Pair<String, String>("http://sa.example", "线上"));
        searchServers.put(1, new Pair<String, String>("http://wxrd.appsearch.m.example", "线下李四的虚机"));
        // course url list
        courseServers.put(0, new Pair<String, String>("http://appsearch.m.example/wxpage/api/health_course.php?", "线上"));
        courseServers.put(1, new Pair<String, String>(" http://203.0.113.11/wxpage/api/health_course.php?", "王五的线下服务器"));
    }

    /**
     * Order follows HashMap iteration, which the Map contract does not fix, so a label's list
     * position need not equal its index; use the indexOf methods to map a label back.
     */
    public static List<String> getOnlineServerNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (Pair<String, String> pair : onlineServers.values()) {
            result.add(pair.second);
        }
        return result;
    }

    public static List<String> getSearchServerNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (Pair<String, String> pair : searchServers.values()) {
            result.add(pair.second);
        }
        return result;
    }

    public static List<String> getCourseServerNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (Pair<String, String> pair : courseServers.values()) {
            result.add(pair.second);
        }
        return result;
    }

    /**
     * The index must be a key of the table; otherwise get returns null and reading .second throws
     * NullPointerException.
     */
    public static String getOnlineServerName(int index) {
        return onlineServers.get(index).second;
    }

    public static String getSearchServerName(int index) {
        return searchServers.get(index).second;
    }

    public static String getCourseServerName(int index) {
        return courseServers.get(index).second;
    }

    /**
     * Linear scan with exact label comparison, returning the first matching key or -1. Two online
     * entries share a URL but not a label, so matching by label still tells them apart.
     */
    public static int indexOfOnlineServer(String serverName) {
        for (int index : onlineServers.keySet()) {
            if (onlineServers.get(index).second.equals(serverName)) {
                return index;
            }
        }
        return -1;
    }

    public static int indexOfSearchServer(String serverName) {
        for (int index : searchServers.keySet()) {
            if (searchServers.get(index).second.equals(serverName)) {
                return index;
            }
        }
        return -1;
    }

    public static int indexOfCourseServer(String serverName) {
        for (int index : courseServers.keySet()) {
            if (courseServers.get(index).second.equals(serverName)) {
                return index;
            }
        }
        return -1;
    }

    public static String getOnlineBaseUrl() {
        return "http://wxtop.sa.example";
    }

    public static String getSearchBaseUrl() {
        // getSearchBaseUrl and getSaBaseUrl return the same host; the suggest URL uses the former
        // and the page paths the latter.
        return "http://sa.example";
    }

    public static String getSaBaseUrl() {
        return "http://sa.example";
    }

    public static String getCourseUrl() {
        return "http://appsearch.m.example/wxpage/api/health_course.php?";
    }

    /**
     * The whole target URL is encoded as one query value, so its own "?", "&" and "=" become %3F,
     * %26 and %3D and cannot split the outer query. If encoding fails, "url=" is left with no
     * value.
     */
    public static String getPureUrl(String targetUrl) {
        String encodedTargetUrl = "";
        try {
            encodedTargetUrl = URLEncoder.encode(targetUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "http://appsearch.m.example/wxpage/pure.php?url=" + encodedTargetUrl;
    }

    /**
     * GZH scope selects the module search endpoint; any other scope, including null, selects the
     * article search endpoint. The query must be non-null, since URLEncoder throws
     * NullPointerException there and it is not caught. Example: query "a b" is sent as "a+b".
     */
    public static String buildSearchUrl(String query, SearchScope scope) {
        String url = "";
        try {
            query = URLEncoder.encode(query, "utf-8");
            url = (scope == SearchScope.GZH ? getGzhSearchUrl() : getArticleSearchUrl())
                    + query
                    + "&pid=" + appKey
                    + "&mid=" + URLEncoder.encode(DeviceIdentity.getMid(), "utf-8")
                    + "&ver=" + HealthApplication.versionCode + "&os=android";
        } catch (UnsupportedEncodingException e) {
            // url is assigned only after the whole expression is built, so an encoding failure
            // returns "" rather than a partial URL.
            e.printStackTrace();
        }
        return url;
    }

    public static String getSuggestUrl(String prefix) {
        String url = "";
        try {
            // Example: prefix "flu shot" yields "/sugg?channel=weixin&query=flu+shot" on the
            // search host.
            url = getSearchBaseUrl() + "/sugg?channel=weixin&query=" + URLEncoder.encode(prefix, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return url;
    }

    public static String getFeedbackUrl() {
        return getSaBaseUrl() + "/wxpage/feedback.php?type=3";
    }

    private static String getArticleSearchUrl() {
        return "http://sa.example/wxpage/healthbook_search.php?query=";
    }

    private static String getGzhSearchUrl() {
        return getSaBaseUrl() + "/wxpage/search.php?module=gzh&query=";
    }

    /**
     * A later put for the same sid replaces the earlier one; a null or empty url behaves like no
     * entry in getCachedUrl.
     */
    public static void cacheUrl(String sid, String url) {
        urlCache.put(sid, url);
    }

    public static String getCachedUrl(String sid) {
        String path = urlCache.get(sid);

        // A missing, null or empty entry falls back to a fixed "report-nil" page on the base host,
        // so callers never receive null.
        if (TextUtils.isEmpty(path)) {
            return getSaBaseUrl() + "/wxpage/report-nil.html";
        } else {
            return path;
        }
    }

    public static String getHealthbookMapUrl() {
        // The current time in milliseconds is appended as t, giving each call a distinct URL so
        // HTTP caches do not serve an older map.
        return UrlConfig.getSaBaseUrl() + "/wxpage/healthbook_map.json?t=" + System.currentTimeMillis();
    }

    public static String getWxPageUrl(String method) {
        return getSaBaseUrl() + "/wxpage/" + method;
    }

    public static String getCommentsUrl(String sid) {
        // sid is appended without encoding, so it must already be URL-safe.
        String url = getSaBaseUrl() + "/wxpage/all-comments.php?sid=" + sid;
        return url;
    }

    public static String getTinyUrlPrefix() {
        return "http://sa.example/gettiny?url=";
    }

    /**
     * Chooses which search endpoint buildSearchUrl uses.
     */
    public enum SearchScope {
        GZH,
        ARTICLE
    }
}
