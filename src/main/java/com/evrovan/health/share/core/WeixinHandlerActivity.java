/*
 * Activity that receives WeChat client callbacks. Intents from onCreate and onNewIntent go to the
 * API of whichever WeChat platform shared last, which calls back onReq or onResp. Share replies
 * map their error code onto that platform's cancel, complete or error callbacks. Login replies
 * must match the state held by WeiXinLoginManager. handleAuth then runs three HTTP GETs in a
 * LocalAsync task (code for tokens, token refresh, user info) and passes the user JSON to the
 * login manager. Every path finishes the activity.
 */
package com.evrovan.health.share.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.utils.SogouLog;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.FileUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 响应微信回调结果
 */
public class WeixinHandlerActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Filled in order with the app key, the app secret and the authorization code from the login
     * reply.
     */
    private static final String GET_ACCESS_TOKEN =
            "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";

    /**
     * Filled with the access token and openid from the refresh reply.
     */
    private static final String GET_USER_INFO = "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s";

    /**
     * Filled with the app key and the refresh token from the first reply.
     */
    private static final String REFRESH_ACCESS_TOKEN =
            "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s";


    private AbsWeixinPlatform mPlatform;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SogouLog.debugWithTag("devlog", "weixin-> onCreate");
        super.onCreate(savedInstanceState);
        // This choice decides which listeners get share results and whose key and secret the login
        // requests use.
        mPlatform = WeiXinPlatformHelper.getLastSharePlatform();
        mPlatform.getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        SogouLog.debugWithTag("devlog", "weixin-> onNewIntent");
        super.onNewIntent(intent);

        mPlatform.getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        SogouLog.debugWithTag("devlog", "weixin-> onReq req = ");
    }

    @Override
    public void onResp(BaseResp resp) {
        SogouLog.debugWithTag("devlog", "weixin-> onResp resp = " + resp.errCode + ", " + resp.errStr);
        handleOnResp(resp);
    }

    private void handleOnResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SogouLog.debugWithTag("devlog", "weixin-> handleOnResp 微信登录");
            String state = ((SendAuth.Resp) resp).state;
            // The null test keeps a reply without state from consuming the pending state; a
            // mismatch does consume it, so a later genuine reply for that login also fails.
            if (state != null && WeiXinLoginManager.getInstance().checkAuthState(state)) {
                handleAuth((SendAuth.Resp) resp);
            } else if (state != null) {
                SogouLog.debugWithTag("devlog", "weixin-> handleOnResp state mismatch");
                // No login callback fires here or in the null-state branch below; the activity
                // just closes.
                finish();
            } else {
                SogouLog.debugWithTag("devlog", "weixin-> handleOnResp state = null, "
                        + "code = " + resp.errCode + ", msg = " + resp.errStr + ", " + " code = " + ((SendAuth.Resp) resp).code);
                finish();
            }
        } else {
            // Any reply that is not a login is treated as a share result.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    mPlatform.triggerOnCancel(1);
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    mPlatform.triggerOnComplete(1, null);
                    break;
                default:
                    mPlatform.triggerOnError(1, resp.errCode, resp.errStr);
                    break;
            }

            if (!isFinishing()) {
                finish();
                SogouLog.debugWithTag("devlog", "weixin-> onResp finish");
            }
        }
    }

    private void handleAuth(final SendAuth.Resp resp) {
        SogouLog.debugWithTag("devlog", "weixin-> handleAuth ");
        // Listeners hear that fetching has begun before any network call is made.
        WeiXinLoginManager.getInstance().triggerOnStartGetUserInfo();
        LocalAsync.execute(new LocalAsync.ResultTask<String>() {
            @Override
            public String doInBackground() {
                String ret = null;
                try {
                    String json = simpleGetRequest(String.format(GET_ACCESS_TOKEN, new Object[]
                            {mPlatform.getSettings().getAppKey(), mPlatform.getSettings().getAppSecret(), resp.code}));

                    // An empty first response, a failed refresh request (null, which JSONObject
                    // rejects with a NullPointerException) or a missing JSON key leaves ret null,
                    // which is reported as a login failure.
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jsonObj = new JSONObject(json);
                        String refreshToken = jsonObj.getString("refresh_token");

                        SogouLog.debugWithTag("devlog", "weixin-> GET_ACCESS_TOKEN ");

                        // Only refresh_token is read from the first reply; the refreshed reply
                        // supplies the openid and access token for the user-info call.
                        String refreshJson = simpleGetRequest(String.format(REFRESH_ACCESS_TOKEN,
                                new Object[]{mPlatform.getSettings().getAppKey(), refreshToken}));

                        jsonObj = new JSONObject(refreshJson);

                        String openId = jsonObj.getString("openid");
                        String accessToken = jsonObj.getString("access_token");

                        SogouLog.debugWithTag("devlog", "weixin-> REFRESH_ACCESS_TOKEN ");
                        SogouLog.warn("REFRESH_ACCESS_TOKEN");

                        String userJson = simpleGetRequest(String.format(GET_USER_INFO, new Object[]{accessToken,
                                openId}));

                        SogouLog.debugWithTag("devlog", "weixin-> userinfo " + userJson);

                        // The raw user JSON is returned unparsed; triggerOnLoginSuccess parses it
                        // and reports failure if it is not a valid user.
                        ret = userJson;
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    SogouLog.debugWithTag("devlog", "weixin-> JSONException " + e.toString());
                }
                return ret;
            }

            @Override
            public void onResult(String obj) {
                SogouLog.debugWithTag("devlog", "weixin-> onResult " + obj);
                // Null or empty results count as failure, and so does a non-empty body that does
                // not parse as a user.
                if (TextUtils.isEmpty(obj)) {
                    WeiXinLoginManager.getInstance().triggerOnLoginFailed();
                } else {
                    WeiXinLoginManager.getInstance().triggerOnLoginSuccess(obj);
                }
                // The activity closes whatever the outcome, after the login manager has been told.
                if (!isFinishing()) {
                    finish();
                    SogouLog.debugWithTag("devlog", "weixin-> onResp finish");
                }
            }
        });
    }

    private static String simpleGetRequest(String url) {
        return simpleGetRequest(url, null);
    }

    /**
     * Returns the response body, or null on any exception; HttpURLConnection's getInputStream
     * throws for HTTP error statuses, so those also give null.
     */
    private static String simpleGetRequest(String url, Map<String, String> header) {
        String result = null;
        try {
            HttpURLConnection openConnecton = (HttpURLConnection) new URL(url).openConnection();
            // 设置Http头信息
            if (header != null) {
                for (String key : header.keySet()) {
                    String value = header.get(key);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        openConnecton.setRequestProperty(key, value);
                    }
                }
            }
            // Set after the caller's headers, so it replaces any Content-type they supplied.
            openConnecton.setRequestProperty("Content-type", "application/x-www-form-urlencode");
            openConnecton.setRequestMethod("GET");

            InputStream is = openConnecton.getInputStream();
            result = FileUtil.readToString(is);
            is.close();
            openConnecton.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
