/*
 * Builds and sends the encrypted POST requests behind DataServiceImpl and turns their replies into
 * callback calls. Each request joins baseUrl, the endpoint name and the URL-encoded device id into
 * a URL. It then fills a JSON object with common device and app fields, lets a ParamWriter add or
 * overwrite fields, encrypts the JSON with AesEncryptor and posts it as req= followed by the
 * ciphertext. Replies go to a JsonBeanHandler or JsonListHandler, whose hooks test the status
 * field, pick the result object and forward to the ResultCallback. One instance is shared through
 * a lazily created holder; baseUrl is its only mutable field, changed by reset.
 */
package com.evrovan.health.base.api;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.health.app.DeviceIdentity;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.callback.EmptyResultCallback;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.HttpErrorHandler;
import com.evrovan.health.base.callback.HttpManager;
import com.evrovan.health.base.callback.JsonBeanHandler;
import com.evrovan.health.base.callback.JsonListHandler;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.utils.AesEncryptor;
import com.evrovan.health.utils.LocationUtils;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.json.JsonBean;
import com.taltevel.common.util.DensityUtils;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.PackageUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>HTTP接口请求器</p>
 */
class HttpRequester {
    /**
     * Read once when the singleton is created; later changes in UrlConfig take effect only after
     * reset.
     */
    private String baseUrl = UrlConfig.getOnlineBaseUrl();

    static HttpRequester getInstance() {
        return SingletonHolder.instance;
    }

    public void reset() {
        baseUrl = UrlConfig.getOnlineBaseUrl();
    }


    /**
     * Private, so the holder's instance is the only one.
     */
    private HttpRequester() {

    }

    public void setLoadFlag(Context context, boolean isLoadFlag) {
        HttpManager.getSharedClient().setLoadFlag(context, isLoadFlag);
    }

    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        HttpManager.getSharedClient().cancelRequests(context, mayInterruptIfRunning);
    }

    public  <T> void request(final ResultCallback<T> resultCallback, final String action,
                             final ParamWriter paramWriter, final JsonBean.Parser<T> beanParser) {
        // Context-less variant: passes a null Context and no nested key, so the whole result
        // object is parsed.
        requestNested(null, resultCallback, action, paramWriter, beanParser, null);
    }

    public  <T> void request(final Context context,
                           final ResultCallback<T> callback, final String action,
                           final ParamWriter paramWriter, final JsonBean.Parser<T> beanParser) {
        // No nested key, so the whole result object is handed to the parser.
        requestNested(context, callback, action, paramWriter, beanParser, null);
    }

    public  <T> void requestNested(final Context context,
                                 final ResultCallback<T> callback, final String action,
                                 final ParamWriter paramWriter, final JsonBean.Parser<T> beanParser,
                                 final String nestedKey) {

        // Callers may pass null; the empty callback lets every later call on resultCallback go
        // ahead without null checks.
        final ResultCallback<T> resultCallback = callback == null ? new EmptyResultCallback<T>() : callback;

        try {
            String url = buildUrl(action);
            // Base fields go in first, so fillParams can replace any of them, since JSONObject.put
            // overwrites an existing key.
            JSONObject jsonObject = buildBaseParams();
            if (paramWriter != null) {
                paramWriter.fillParams(jsonObject);
            }
            // Logs the plaintext request before encryption; requestNestedList has no such log
            // line.
            SogouLog.debug("post -> req : " + jsonObject.toString());

            // The body is the literal prefix req= followed by the encrypted JSON text, encoded as
            // UTF-8 and posted with content type application/json.
            StringEntity body = new StringEntity("req=" +
                    AesEncryptor.getInstance().encrypt(jsonObject.toString()), "UTF-8");
            HttpManager.getSharedClient().post(context,
                    url, body,
                    "application/json", new JsonBeanHandler<T>(beanParser) {

                        // Set by isErrorResponse and read by onSkipped, so it carries the server
                        // message between two hooks of this one handler; each request builds a new
                        // handler, so messages from different requests don't mix.
                        String errorMessage;
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, T response) {
                            resultCallback.onSuccess(response);
                        }


                        @Override
                        public void onFailure(int statusCode, Header[] headers, Exception e) {
                            // This exception form of onFailure is reported to the callback as a
                            // parse error.
                            resultCallback.onFailure(FailedInfo.parseError(e));
                        }


                        @Override
                        public boolean isErrorResponse(JSONObject obj) {
                            // Any reply whose status is not exactly 1 counts as an error; the text
                            // is kept for onSkipped.
                            errorMessage = extractBizError(obj);

                            return !TextUtils.isEmpty(errorMessage);
                        }

                        @Override
                        public JSONObject preprocessJson(JSONObject obj) {
                            final JSONObject result = obj.optJSONObject("result");
                            // Without a nested key the whole result object is parsed; with one,
                            // only result[nestedKey]. Example: nestedKey "x" and reply
                            // {"status":1,"result":{"x":{...}}} parse just the inner x object.
                            return TextUtils.isEmpty(nestedKey) ?
                                    result : result.optJSONObject(nestedKey);
                        }

                        @Override
                        public void onSkipped() {
                            // Reports the business error text captured in isErrorResponse.
                            resultCallback.onFailure(FailedInfo.bizError(errorMessage));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // HTTP-level failures go through HttpErrorHandler with the status code
                            // and throwable; the response text is not passed on.
                            HttpErrorHandler.dispatchError(statusCode, throwable, resultCallback);
                        }

                        @Override
                        protected void onParsed(T o) {
                            // Delivers the parsed value through onPostSuccess, a separate callback
                            // method from the onSuccess call above.
                            resultCallback.onPostSuccess(o);
                        }
                    });

        } catch (JSONException e) {
            // All three catch branches act the same: a failure while building, encrypting or
            // handing off the request reaches the callback as an unexpected error and is not
            // thrown to the caller.
            e.printStackTrace();
            resultCallback.onFailure(FailedInfo.unexpectedError(e));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            resultCallback.onFailure(FailedInfo.unexpectedError(e));
        } catch (Exception e) {
            e.printStackTrace();
            resultCallback.onFailure(FailedInfo.unexpectedError(e));
        }
    }

    public  <T> void requestNestedList(final Context context,
                                   final ResultCallback<List<T>> callback,
                                   final String action,
                                   final ParamWriter paramWriter, final JsonBean.Parser<T> beanParser,
                                   final String nestedKey) {
        final ResultCallback<List<T>> resultCallback =
                callback == null ? new EmptyResultCallback<List<T>>() : callback;

        try {
            String url = buildUrl(action);
            // Builds the request the same way as requestNested, without logging the plaintext.
            JSONObject jsonObject = buildBaseParams();
            if (paramWriter != null) {
                paramWriter.fillParams(jsonObject);
            }
            StringEntity body = new StringEntity("req=" +
                    AesEncryptor.getInstance().encrypt(jsonObject.toString()), "UTF-8");
            HttpManager.getSharedClient().post(context,
                    url, body,
                    "application/json", new JsonListHandler<T>(beanParser) {

                        String errorMessage;
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, List<T> response) {
                            resultCallback.onSuccess(response);
                        }


                        @Override
                        public void onFailure(int statusCode, Header[] headers, Exception e) {
                            resultCallback.onFailure(FailedInfo.parseError(e));
                        }


                        @Override
                        public boolean isErrorResponse(JSONObject obj) {
                            errorMessage = extractBizError(obj);
                            return !TextUtils.isEmpty(errorMessage);
                        }

                        @Override
                        public JSONArray extractArray(JSONObject obj) {
                            final JSONObject result = obj.optJSONObject("result");
                            // The list is taken from result[nestedKey]; for fetchFavorites that is
                            // result.favor_list.
                            return result.optJSONArray(nestedKey);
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
                        protected void onParsed(List<T> list) {
                            resultCallback.onPostSuccess(list);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            resultCallback.onFailure(FailedInfo.unexpectedError(e));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            resultCallback.onFailure(FailedInfo.unexpectedError(e));
        } catch (Exception e) {
            e.printStackTrace();
            resultCallback.onFailure(FailedInfo.unexpectedError(e));
        }
    }

    /**
     * Example: {"status":1} gives null; {"status":2,"msg":"busy"} gives "busy"; {} gives the fixed
     * default text.
     */
    private String extractBizError(final JSONObject obj) {
        // Success requires "status" to be present and equal to 1. Otherwise "msg" is returned, or
        // a default text if msg is missing or empty, so isErrorResponse always sees an error.
        boolean success = (obj.has("status") && obj.optInt("status") == 1);
        return success ? null :
                (TextUtils.isEmpty(obj.optString("msg")) ? "没有包含msg对象" : obj.optString("msg"));
    }

    /**
     * Produces baseUrl + "/" + action + "?mid=" + encoded id; for action "channel" that is baseUrl
     * + "/channel?mid=" + the encoded id. If encoding throws, mid stays empty and the URL ends in
     * mid=.
     */
    private String buildUrl(String action) {
        String mid = "";
        try {
            mid = URLEncoder.encode(DeviceIdentity.getMid(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SogouLog.debugWithTag("HttpRequestUrl", baseUrl + "/" + action + "?" + "mid=" + mid);
        return baseUrl + "/" + action + "?" + "mid=" + mid;

    }
    private JSONObject buildBaseParams() throws JSONException {
        JSONObject params = new JSONObject();
        // The body carries the raw device id, while the URL carries the URL-encoded one.
        params.put("mid", DeviceIdentity.getMid());
        params.put("userinfo", buildUserInfo());
        params.put("distribution", DeviceIdentity.getChannel());
        // Version code and timestamp are sent as strings, req_ver as a number.
        params.put("ver", "" + PackageUtils.getVersionCode(HealthApplication.getInstance()));
        params.put("os", "android");
        params.put("timeMillis", String.valueOf(System.currentTimeMillis()));
        params.put("req_ver", 4);

        final LocationUtils.CachedLocation location = LocationUtils.getLocation(HealthApplication.getInstance());

        if (location != null) {
            // Longitude comes first, then latitude, joined by a comma; with no cached location the
            // field is left out.
            params.put("location", location.getLongitude() + "," + location.getLatitude());
        }

        return params;
    }

    private JSONObject buildUserInfo() {
        JSONObject object = new JSONObject();
        // All puts share one try, so a failure keeps the fields written before it and drops the
        // rest; the object is returned either way.
        try {
            object.put("network", networkType());
            object.put("imei", DeviceIdentity.getDeviceId());
            object.put("screen_width", (int) DensityUtils.getScreenWidth());
            object.put("model", DensityUtils.getModel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * Maps the network name to a code: wifi 1, other 0, 2g 3, 3g 4, 4g 5. Any other name keeps the
     * starting value 1, the same code as wifi.
     */
    private int networkType() {
        int type = 1;
        String name = NetworkUtils.getNetworkType(HealthApplication.getInstance());
        if (name.equals("wifi")) {
            type = 1;
        } else if (name.equals("other")) {
            type = 0;
        } else if (name.equals("2g")) {
            type = 3;
        } else if (name.equals("3g")) {
            type = 4;
        } else if (name.equals("4g")) {
            type = 5;
        }
        return type;
    }

    /**
     * 参数写入器
     */
    abstract static class ParamWriter {
        /**
         * final, so every subclass writes the action under the same key.
         */
        final void putAction(JSONObject jsonObject, int action) throws JSONException {
            jsonObject.put("action", action);
        }

        /**
         * Called once per request, after the base fields are in place; a JSONException thrown here
         * ends in onFailure with an unexpected error.
         */
        abstract void fillParams(JSONObject paramsJson) throws JSONException;
    }

    /**
     * The holder class is loaded, and the instance built, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final HttpRequester instance = new HttpRequester();
    }
}
