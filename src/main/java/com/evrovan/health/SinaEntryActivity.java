/*
 * Hands a text message, plus an optional bitmap, to the Weibo client and reports the outcome to
 * the shared Weibo platform object. On a fresh start, onCreate reads the "bitmap" and "text"
 * extras and sends a multi-message request. Weibo's reply reaches handleWeiboResponse through
 * onNewIntent, or through the launch intent after the activity is recreated. That call invokes
 * onResponse, which maps the error code to a platform callback, recycles the bitmap and finishes.
 * A separate SSO path saves a valid token, with results routed through onActivityResult into
 * WeiboAuthCallback.
 */
package com.evrovan.health;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.share.core.AccessTokenKeeper;
import com.evrovan.health.share.core.ShareSDK;
import com.evrovan.health.share.core.SinaWeiboPlatform;
import com.evrovan.health.utils.SogouLog;

public class SinaEntryActivity extends BaseActivity implements IWeiboHandler.Response {
    private static final boolean SHARE_CLIENT = true;
    private AuthInfo mAuthInfo;

    /** SSO 登陆认证处理器 */
    private SsoHandler mSsoHandler;

    /** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能 */
    private Oauth2AccessToken mAccessToken;

    /**
     * 微博开放平台上应用的REDIRECT_URL。
     */
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default1.html";

    /**
     * 授权时申请的权限。
     */
    private static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";

    /**
     * Looked up in onCreate. The response handlers and the auth path all call into it, so it must
     * be set before any Weibo result is handled.
     */
    SinaWeiboPlatform mPlatform;

    /**
     * Lets the activity close itself once the user comes back from Weibo. Sending the request
     * pauses this activity, and onPause sets the flag. The next onResume then finishes, even if no
     * response intent ever arrives.
     */
    boolean mIsNeedFinish = false;

    Bitmap mBitmap;

    String mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the object registered under "weibo" is not a SinaWeiboPlatform, this cast throws
        // ClassCastException.
        mPlatform = (SinaWeiboPlatform)ShareSDK.getPlatform("weibo");

        // The bitmap extra may be absent. In that case only the text object is attached to the
        // message.
        mBitmap = getIntent().getParcelableExtra("bitmap");
        mText = getIntent().getStringExtra("text");

        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据
        if (savedInstanceState != null) {
            // A recreated activity reads the Weibo result from its launch intent. A share
            // request is sent only on a fresh start.
            mPlatform.getApi().handleWeiboResponse(getIntent(), this);
        } else {
            shareToSina();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsNeedFinish) {
            // Cleared before finishing so that a later resume does not call finish again.
            mIsNeedFinish = false;
            finish();
            // Once finishing, the bitmap is no longer needed. It is recycled here because this
            // exit does not pass through onResponse.
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsNeedFinish = true;
    }

    private void shareToSina() {
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = getTextObj(mText);

        // Without a bitmap the image object is left unset, so the share carries text only.
        if (mBitmap != null)
            weiboMessage.imageObject = getImageObj(mBitmap);

        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        // The transaction is the current time in milliseconds. Requests sent within the same
        // millisecond would therefore share a transaction.
        request.multiMessage = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        mPlatform.getApi().sendRequest(this, request);
    }

    /**
     * 创建imageObject。
     */
    private ImageObject getImageObj(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    private TextObject getTextObj(String text) {
        TextObject textObject = new TextObject();
        textObject.text = text;
        return textObject;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SogouLog.info("onNewIntent");
        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据
        mPlatform.getApi().handleWeiboResponse(intent, this);
    }

    /**
     * 接收微博客户端返回的分享结果。
     * 
     * @param response 微博返回数据对象
     */
    @Override
    public void onResponse(BaseResponse response) {
        SogouLog.info("response = " + response.errCode);
        // Code 0 reports completion, code 1 reports cancellation, and any other code reports an
        // error carrying Weibo's code and message.
        switch (response.errCode) {
            case 0:
                mPlatform.triggerOnComplete(1, null);
                break;
            case 1:
                mPlatform.triggerOnCancel(1);
                break;
            default:
                mPlatform.triggerOnError(1, response.errCode, response.errMsg);
                break;
        }
        // The null check is needed because onResume may already have recycled and cleared the
        // bitmap.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        finish();
    }

    /**
     * The SsoHandler is kept in a field because onActivityResult must forward the authorization
     * result to this same instance.
     */
    private void authSinaAndShare() {
        // 创建微博实例
        mAuthInfo = new AuthInfo(this, mPlatform.getSettings().getAppKey(), REDIRECT_URL, SCOPE);
        mSsoHandler = new SsoHandler(this, mAuthInfo);
        mSsoHandler.authorize(new WeiboAuthCallback());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            // Without this forward, the SSO result never reaches WeiboAuthCallback.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 微博认证授权回调类。
     * SSO 授权时，需要在 {@link #onActivityResult} 中调用
     * {@link SsoHandler#authorizeCallBack} 后，该回调才会被执行。
     * 授权成功后，将 Token 保存到 SharedPreferences 中。
     */
    class WeiboAuthCallback implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // Only a valid session is saved. Otherwise a long toast shows the failure text, with
            // the returned code appended when one is present.
            if (mAccessToken.isSessionValid()) {
                // 保存 Token 到 SharedPreferences
                AccessTokenKeeper.writeAccessToken(SinaEntryActivity.this, mAccessToken);
            } else {
                // 授权失败时提示，并附带返回的错误Code
                String code = values.getString("code");
                String message = getString(R.string.share_toast_auth_failed);
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(SinaEntryActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            SogouLog.info("--------------取消分享--------------");
        }

        /**
         * Left empty, so an authorization exception produces no log, toast or platform callback.
         */
        @Override
        public void onWeiboException(WeiboException e) {
        }
    }
}
