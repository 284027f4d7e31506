/*
 * Sends course requests as GETs to full URLs built by the caller and maps the replies onto a
 * ResultCallback. It works like HttpRequester but sends no request body and treats a different
 * status code as success. The reply's status must be 0, and the result object is handed to the
 * parser. One instance is shared through a holder class, and reset refreshes baseUrl from
 * UrlConfig.
 */
package com.evrovan.health.base.course;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.callback.EmptyResultCallback;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.HttpErrorHandler;
import com.evrovan.health.base.callback.HttpManager;
import com.evrovan.health.base.callback.JsonBeanHandler;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.json.JsonBean;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * <p>HTTP接口请求器</p>
 */
public class CourseRequester {
    /**
     * Set from UrlConfig on creation and by reset; request itself takes a complete URL from its
     * caller.
     */
    private String baseUrl = UrlConfig.getCourseUrl();

    static CourseRequester getInstance() {
        return CourseRequester.SingletonHolder.instance;
    }

    public void reset() {
        baseUrl = UrlConfig.getCourseUrl();
    }

    private CourseRequester() {

    }

    /**
     * 发送请求
     *
     * @param callback 异步回调
     * @param url      完整请求地址
     * @param parser   bean-parser
     */
    public <T> void request(final Context context, ResultCallback<T> callback, String url,
                            JsonBean.Parser<T> parser) {

        // A null callback becomes an empty one, so the handler hooks can call it without checks.
        if (callback == null) {
            callback = new EmptyResultCallback<>();
        }
        final ResultCallback<T> resultCallback = callback;

        try {
            HttpManager.getSharedClient().get(context, url, new JsonBeanHandler<T>(parser) {

                String errorMessage;
                @Override
                public void onSuccess(int statusCode, Header[] headers, T response) {
                    resultCallback.onSuccess(response);
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Exception e) {
                    resultCallback.onFailure(FailedInfo.parseError(e));
                }


                @Override
                public boolean isErrorResponse(JSONObject obj) {
                    // Here success means status 0, unlike HttpRequester, where it is 1.
                    errorMessage = extractBizError(obj);
                    SogouLog.debugWithTag("pengpeng", "bizError = " + errorMessage);
                    SogouLog.debugWithTag("pengpeng", "shouldInterceptJsonParse = " +
                            (!TextUtils.isEmpty(errorMessage)));

                    return !TextUtils.isEmpty(errorMessage);
                }

                @Override
                public JSONObject preprocessJson(JSONObject obj) {
                    // Always parses the whole result object; this class has no nested key.
                    return obj.optJSONObject("result");
                }

                @Override
                public void onSkipped() {
                    resultCallback.onFailure(FailedInfo.bizError(errorMessage));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    HttpErrorHandler.dispatchError(statusCode, throwable, resultCallback);
                }

                @Override
                protected void onParsed(T o) {
                    resultCallback.onPostSuccess(o);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String extractBizError(final JSONObject obj) {
        // Example: {"status":0} gives null; {"status":1,"message":"x"} gives "x". A reply with no
        // message key gets the fallback text from optString, and an empty message gets a second
        // fixed text, so every non-success result is non-empty.
        boolean success = (obj.has("status") && obj.optInt("status") == 0);
        if (success) {
            return null;
        }
        SogouLog.debugWithTag("pengpeng", "ss = " + obj.optString("message", "没有包含msg对象"));
        return TextUtils.isEmpty(obj.optString("message", "没有包含msg对象")) ?
                "无数据" : obj.optString("message", "没有包含msg对象");
    }



    private static class SingletonHolder {
        private static final CourseRequester instance = new CourseRequester();
    }
}
