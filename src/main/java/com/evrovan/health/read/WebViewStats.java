/*
 * Times WebView page loads and reports one success or failure event for each tracked load, both to
 * AnalyticsHelper and to LogUploader. onPageStarted records the URL and start time. A finish for
 * that same URL reports success. Error callbacks and two fixed error URLs report failure. Every
 * report resets the tracked URL to null, so later finish events are ignored until a new start. Any
 * about:blank URL is ignored throughout.
 */
package com.evrovan.health.read;

import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.LogUploader;
import com.evrovan.health.base.widget.webview.CustomWebView;
import com.evrovan.health.offline.HtmlResourceRewriter;
import com.evrovan.health.utils.MapToJson;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.health.utils.StatsHelper;

import java.util.HashMap;

public class WebViewStats {

    /**
     * Time of the last failure report. Start events within 10 ms after it are ignored.
     */
    private long errorTime = 0;
    /**
     * Starts as an empty string, not null, so isUrlEmpty is false before the first start. After
     * every report it is null.
     */
    private String currentUrl = "";
    private long startTime;

    public void onPageStarted(String url) {
        if (CustomWebView.isAboutBlank(url)) {
            return;
        }

        // An error URL seen while a load is tracked reports failure against the tracked URL, not
        // the error URL. With nothing tracked, the error URL falls through to the checks below.
        if (!isUrlEmpty() && isErrorUrl(url)) {
            reportFailure(currentUrl, errorCodeOf(url), errorMessageOf(url));
        } else if (System.currentTimeMillis() - errorTime <= 10) {
            SogouLog.debug("webview ignore onPageStart url = " + url);
        } else {
            currentUrl = url;
            startTime = System.currentTimeMillis();
        }
    }

    public void onPageFinished(String url) {
        if (CustomWebView.isAboutBlank(url)) {
            return;
        }

        // With nothing tracked, finish events are ignored, which also keeps a second finish for
        // the same URL from reporting twice.
        if (isUrlEmpty()) {
            return;
        }

        if (!isUrlEmpty() && isErrorUrl(url)) {
            reportFailure(currentUrl, errorCodeOf(url), errorMessageOf(url));
        } else if (url.equals(currentUrl)) {
            reportSuccess(url);
        }
    }

    public void onPageError(String failingUrl, int errorCode, String description) {
        if (CustomWebView.isAboutBlank(failingUrl)) {
            return;
        }

        // This reports even when nothing is tracked. Duration is then 0 because of the startTime
        // guard in reportFailure.
        reportFailure(failingUrl, errorCode, description);
    }

    private void reset() {
        currentUrl = null;
        startTime = -1;
    }

    private boolean isUrlEmpty() {
        return currentUrl == null;
    }

    private static boolean isErrorUrl(String url) {
        return url.equals("http://locahost/404")
                || url.equals("http://locahost/transcode-server-failed");
    }

    /**
     * Callers check isErrorUrl first, so -9999 is not expected here.
     */
    private static int errorCodeOf(String url) {
        int errorCode;
        if (url.equals("http://locahost/404")) {
            errorCode = -100;
        } else if (url.equals("http://locahost/transcode-server-failed")) {
            errorCode = -101;
        } else {
            SogouLog.warn("cannot reach here");
            errorCode = -9999;
        }
        return errorCode;
    }

    private static String errorMessageOf(String url) {
        String message;
        if (url.equals("http://locahost/404")) {
            message = "Not Founded";
        } else if (url.equals("http://locahost/transcode-server-failed")) {
            message = "Transcode Server Error";
        } else {
            SogouLog.warn("cannot reach here");
            message = "";
        }
        return message;
    }

    private void reportSuccess(String url) {
        // Success is reached only after onPageStarted has set startTime, so this is the real load
        // time.
        long stateTime = System.currentTimeMillis() - startTime;

        SogouLog.debug("Stat!!! webview success duration = " + stateTime + " url = " + url);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        map.put("http_success_flag", "1");
        map.put("http_use_localserver", HtmlResourceRewriter.isLocalUrl(url) ? "1" : "0");
        map.put("duration", "" + stateTime);
        reportStat(map, stateTime);
        reset();
    }

    private void reportFailure(String url, int errorCode, String message) {
        // After reset (-1) or before any start (0), startTime is not positive, and the duration is
        // reported as 0.
        long stateTime = startTime > 0 ? System.currentTimeMillis() - startTime : 0;

        SogouLog.debug("Stat!!! webview failed duration = " + +stateTime
                + " url = " + url + ", desc = " + message + ", errorCode = " + errorCode);
        // Feeds the 10 ms window in onPageStarted.
        errorTime = System.currentTimeMillis();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        map.put("http_success_flag", "0");
        map.put("http_use_localserver", HtmlResourceRewriter.isLocalUrl(url) ? "1" : "0");
        map.put("http_code", errorCode + "");
        map.put("http_desc", message);
        map.put("duration", "" + stateTime);
        reportStat(map, stateTime);
        reset();
    }

    private void reportStat(HashMap<String, String> map, long stateTime) {
        AnalyticsHelper.onEventWithDuration("app_webview_info", map, stateTime);
        // The same map goes out twice: as an analytics event with its duration, and as a JSON
        // string passed through StatsHelper.concatWithHash for LogUploader.
        String values = StatsHelper.concatWithHash("2", MapToJson.toJsonObject(map).toString());
        LogUploader.logEvent(HealthApplication.getInstance(), "0", values);
    }
}
