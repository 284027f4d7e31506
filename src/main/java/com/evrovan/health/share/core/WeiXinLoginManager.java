/*
 * Singleton that runs WeChat login and keeps the signed-in user. startLogin sends an auth request
 * carrying a fresh random state. WeixinHandlerActivity checks the reply with checkAuthState, then
 * reports progress through triggerOnStartGetUserInfo and the outcome through triggerOnLoginSuccess
 * or triggerOnLoginFailed. Successful logins are written to AppPrefs, and the constructor reads
 * them back so that a restart restores mUser. The one registered callback receives every
 * notification; when none is set, they are dropped.
 */
package com.evrovan.health.share.core;

import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.utils.SogouLog;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;

public class WeiXinLoginManager implements LoginManager<WeixinUserInfoEntity> {

    private static class SingletonHolder {
        /**
         * Created on the first getInstance call; class initialization makes this lazy and
         * thread-safe.
         */
        private static final WeiXinLoginManager INSTANCE = new WeiXinLoginManager();
    }

    public static WeiXinLoginManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private WeixinUserInfoEntity mUser;
    private LoginManager.LoginCallback<WeixinUserInfoEntity> mCallback;
    private WeixinPlatform mPlatform;
    private final SecureRandom mRandom = new SecureRandom();
    private String mAuthState;


    public WeiXinLoginManager(){
        if (isLogin()) {
            mUser = parseUser(AppPrefs.getInstance().getWeixinUserInfo());
        }
    }

    @Override
    public boolean isLogin() {
        return AppPrefs.getInstance().isWeixinLogin();
    }

    @Override
    public void startLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message," +
            "snsapi_timeline";
        // 130 random bits written in base 32 give a state of at most 26 characters, since each
        // digit carries 5 bits.
        mAuthState = new BigInteger(130, mRandom).toString(32);
        req.state = mAuthState;
        if (mPlatform == null) {
            mPlatform = (WeixinPlatform) ShareSDK.getPlatform("wechat");
        }
        boolean sendReq = mPlatform.getApi().sendReq(req);
        SogouLog.debugWithTag("devlog", "weixin-> startLogin sendReq = " + sendReq);
    }

    @Override
    public void logout() {
        // Only the flag is cleared; the stored JSON stays, but the constructor parses it only
        // while the flag is set.
        AppPrefs.getInstance().setWeixinLogin(false);
        mUser = null;
    }

    @Override
    public WeixinUserInfoEntity getUserInfo() {
        return mUser;
    }

    @Override
    public void setLoginCallback(LoginManager.LoginCallback<WeixinUserInfoEntity> callback) {
        mCallback = callback;
    }

    boolean checkAuthState(String state) {
        String expected = mAuthState;
        // The stored state is cleared before comparing, so each login accepts one reply: a
        // repeated or late response fails, as does any reply when no login was started.
        mAuthState = null;
        return expected != null && expected.equals(state);
    }

    void triggerOnStartGetUserInfo() {
        if (mCallback != null) {
            mCallback.onStartGetUserInfo();
        }
    }

    /**
     * The login flag and the raw JSON are stored only when parsing succeeds. On failure a
     * warning is logged, the cached user is kept, and the callback is told the login failed.
     */
    void triggerOnLoginSuccess(String result) {
        WeixinUserInfoEntity user = parseUser(result);
        if (null != user) {
            mUser = user;
            AppPrefs.getInstance().setWeixinLogin(true);
            AppPrefs.getInstance().setWeixinUserInfo(result);
            if (mCallback != null) {
                mCallback.onLoginSuccessed(mUser);
            }
        } else {
            SogouLog.warn("parse user json failed");
            triggerOnLoginFailed();
        }
    }

    void triggerOnLoginFailed() {
        if (mCallback != null) {
            mCallback.onLoginFailed();
        }
    }

    /**
     * Returns null when the text is not valid JSON, which triggerOnLoginSuccess treats as a
     * failure.
     */
    private WeixinUserInfoEntity parseUser(String strResult) {
        WeixinUserInfoEntity userInfo = null;
        try {
            JSONObject json = new JSONObject(strResult);
            userInfo = WeixinUserInfoEntity.JSONCREATOR.fromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    @Override
    public boolean isSupport() {
        if (mPlatform == null) {
            mPlatform = (WeixinPlatform) ShareSDK.getPlatform("wechat");
        }
        return mPlatform.isClientValid();
    }
}
