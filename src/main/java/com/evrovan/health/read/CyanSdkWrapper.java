/*
 * Wraps the comment SDK. The first constructor calls register the SDK once per process, and each
 * instance then holds the SDK singleton for login state, account sync, comment counts and
 * submission. loadTopicAndSubmit chains two requests: it loads a topic by source id, then submits
 * into the returned topic id, and failures from either step reach the same listener.
 * getErrorMessage maps SDK error codes to string resources.
 */
package com.evrovan.health.read;

import android.content.Context;

import com.evrovan.health.R;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.share.core.WeixinUserInfoEntity;
import com.evrovan.health.utils.SogouLog;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.api.Config;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCountResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;

public class CyanSdkWrapper {
	
    /**
     * Static, so registration is attempted until one attempt succeeds; a failed attempt leaves it
     * false, and the next constructor tries again.
     */
    private static boolean registered = false;

    private Context context;
    private CyanSdk sdk;

    public CyanSdkWrapper(Context context) {
        this.context = context;

        if (!registered)
            if (registerSdk(context))
                registered = true;

        // Obtained after the registration attempt, whether or not that attempt succeeded.
        this.sdk = CyanSdk.getInstance(context);
    }

    private static boolean registerSdk(Context context) {
        Config cyanConfig = new Config();
        // Turns on SSO login and names MainActivity as the SDK's login activity.
        cyanConfig.login.SSOLogin = true;
        cyanConfig.login.loginActivityClass = MainActivity.class;

        try {
            CyanSdk.register(context, "", "", "", cyanConfig);
            SogouLog.debug("CyanSdk register success");
            return true;
        } catch (CyanException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isLoggedIn() {
        // Having an access token counts as being logged in to the SDK; CommentManager uses this to
        // decide whether to sync the account first.
        return sdk.getAccessToken() != null;
    }

    /**
     * The WeChat open id becomes the reference id, along with nickname and avatar url; the outcome
     * is reported only through the callback.
     */
    public void syncAccount(WeixinUserInfoEntity userInfo, CallBack callback) {
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.isv_refer_id = userInfo.getOpenid();
        accountInfo.nickname = userInfo.getNickname();
        accountInfo.img_url = userInfo.getHeadimgurl();

        sdk.setAccountInfo(accountInfo, callback);
    }

    public void logOut() {
        try {
            sdk.logOut();
        } catch (CyanException e) {
            e.printStackTrace();
        }
    }

    public void getCommentCount(String sourceId, CyanRequestListener<TopicCountResp> listener) {
        sdk.getCommentCount(sourceId, null, 0L, listener);
    }

    public void submitComment(long topicId, long parentId, CharSequence comment, CyanRequestListener<SubmitResp> listener) {
        try {
            // A synchronous CyanException is reported through the same listener as asynchronous
            // failures, so callers handle a single failure path.
            sdk.submitComment(topicId, comment.toString(), parentId, null, 43, 0.0F, null, listener);
        } catch (CyanException e) {
            listener.onRequestFailed(e);
        }
    }

    public void loadTopicAndSubmit(final String sourceId, final long parentId, final CharSequence comment, final CyanRequestListener<SubmitResp> listener) {
        // The loaded topic's id becomes the submission target, while parentId and comment pass
        // through unchanged.
        sdk.loadTopic(sourceId, null, "title", null, 0, 0, null, null, 1, 0, new CyanRequestListener() {
            @Override
            public void onRequestSucceeded(Object o) {
                submitWithTopic((TopicLoadResp) o);
            }

            @Override
            public void onRequestFailed(CyanException e) {
                listener.onRequestFailed(e);
            }

            public void submitWithTopic(TopicLoadResp tr) {
                long topicId = tr.topic_id;
                submitComment(topicId, parentId, comment, listener);
            }
        });
    }

    public String getErrorMessage(CyanException e) {
        SogouLog.debug("submit comment failed, errorCode = " + e.i + ", errorMsg = " + e.j);
        String msg;
        // Only the listed codes get specific messages, such as 992001 mapping to the no-network
        // alert; any other code falls back to the generic submit-failed text.
        switch (e.i) {
            case 20116:
                msg = context.getString(R.string.read_comment_submit_failed_time_illegal);
                break;
            case 10101:
                msg = context.getString(R.string.read_comment_submit_failed_topic_not_exist);
                break;
            case 10110:
                msg = context.getString(R.string.read_comment_submit_failed_no_content);
                break;
            case 992001:
                msg = context.getString(R.string.network_no_alert);
                break;
            default:
                msg = context.getString(R.string.read_comment_submit_failed);
                break;
        }

        return msg;
    }
}
