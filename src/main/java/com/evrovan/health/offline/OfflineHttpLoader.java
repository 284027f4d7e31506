/*
 * Downloads a page with the shared HttpManager client and saves the body into the ArticleStore in
 * a LocalAsync task before the caller's LoadCallback hears of success. Failures are turned into
 * HTTP or network FailedInfo values by dispatchError. The request headers are built on first use
 * and reused for every later request. One instance is shared through getInstance.
 */
package com.evrovan.health.offline;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.HttpManager;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.async.http.RequestHandle;
import com.taltevel.common.async.http.handler.ResponseCallback;
import com.taltevel.common.async.LocalAsync;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class OfflineHttpLoader {


    /**
     * SingletonHolder
     */
    private static class SingletonHolder {
        /**
         * Created when SingletonHolder is initialized, which JVM class initialization does once,
         * on the first getInstance call.
         */
        private static final OfflineHttpLoader instance = new OfflineHttpLoader();
    }

    /**
     * get singleton instance
     *
     * @return OfflineHttpLoader object
     */
    public static OfflineHttpLoader getInstance() {
        return SingletonHolder.instance;
    }

    private OfflineHttpLoader() {
    }

    /**
     * Returns the client's handle, or null in two cases: the callback is null, so nothing is sent,
     * or starting the request threw. remote picks postRequest over request, and both calls pass
     * 10000 for the two timeout arguments.
     */
    public RequestHandle load(final Context context, final LoadCallback callback, final String url, boolean remote) {
        if (callback == null) {
            return null;
        }
        RequestHandle reqHandle = null;
        ResponseCallback callBack = new ResponseCallback() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                LocalAsync.execute(new LocalAsync.SimpleTask() {

                    @Override
                    public void doInBackground3() {
                        storePageContent(context, url, responseString);
                    }

                    @Override
                    public void onFinished() {
                        callback.onSuccess(responseString, url);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                SogouLog.warnWithTag("offlineHttp", "url = " + url + " #responseString = " + responseString);
                OfflineHttpLoader.dispatchError(statusCode, responseString, throwable, callback, url);
            }
        };
        try {
            if (remote) {
                reqHandle = HttpManager.getSharedClient().postRequest(context, url, null, null, getHeaders(), 10000, 10000, callBack);
            } else {
                reqHandle = HttpManager.getSharedClient().request(context, url, null, null, getHeaders(), 10000, 10000, callBack);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A request that fails to start is reported as an unexpected error with an empty error
            // string, and load then returns null.
            callback.onError(FailedInfo.unexpectedError(e), "", url);
        }
        return reqHandle;
    }

    /**
     * http header
     */
    private Map<String, String> headers = null;

    /**
     * Built on the first call and kept in the field, so later requests share one map. The
     * User-Agent is the channel name, or the fixed default string when that name is null or empty.
     */
    private Map<String, String> getHeaders() {
        if (headers == null) {
            headers = new HashMap<String, String>();
            headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            headers.put("Accept-Encoding", "gzip, deflate");
            headers.put("Accept-Language", "zh-CN,en-US;q=0.8");
            String userAgent = HealthApplication.channelName;
            if (TextUtils.isEmpty(userAgent)) {
                userAgent = "SogouHealthbook Android 2.0";
            }
            headers.put("User-Agent", userAgent);
            headers.put("X-Requested-With", "com.evrovan.health");
        }
        return headers;
    }

    /**
     * 存储网络内容到本地
     */
    private void storePageContent(final Context context, final String url, final String result) {
        OfflineProviders.getArticleStore().storeArticle(url, result);
        SogouLog.info("storePageContent, is cache  ? " + OfflineProviders.getArticleStore().isCached(url) + ", url = " + url);
    }

    /**
     * 错误信息回调
     */
    public static void dispatchError(int statusCode, String responseString, Throwable throwable, LoadCallback callback, String url) {
        // A null callback makes this do nothing. Status is checked before throwable: 404 with an
        // exception gives httpError(404), status 0 with an exception gives networkError, and a
        // status below 400 with no throwable is only logged and never reaches the callback.
        if (callback != null) {
            if (statusCode >= 400) {
                callback.onError(FailedInfo.httpError(statusCode), responseString, url);
            } else if (throwable != null) {
                callback.onError(FailedInfo.networkError(throwable), responseString, url);
            } else {
                SogouLog.warn("statusCode <= 400 && throwable == null, is this a failure ?");
            }
        }
    }
}
