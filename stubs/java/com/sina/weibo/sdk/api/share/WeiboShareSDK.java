// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves. It plays the Weibo client too: a
// share request is answered by starting the requesting activity again with the response in the intent (the action
// the app's manifest declares), where handleWeiboResponse reads it and hands it to onResponse. The client counts as
// installed when the package manager knows com.sina.weibo; what its user does is clientAnswer.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * Answers every share request itself instead of handing it to the Weibo client. It picks an error
 * code: failure when the client is missing, the app cannot register or the message has neither
 * text nor image, otherwise clientAnswer. It then restarts the requesting activity on the main
 * thread with that code in the intent. handleWeiboResponse turns the code into the BaseResponse
 * given to onResponse.
 */
public class WeiboShareSDK {

    static final String WEIBO_PACKAGE = "com.sina.weibo";
    static final String ACTION_RESPONSE = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    static final String EXTRA_ERR_MSG = "_weibo_resp_errstr";
    static final String EXTRA_TRANSACTION = "_weibo_transaction";

    /** What the Weibo client's user does with the next shares: 0 share, 1 cancel, 2 fail. */
    public static volatile int clientAnswer = 0;

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(context.getApplicationContext(), appKey);
    }

    static boolean isClientInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static class ShareApi implements IWeiboShareAPI {
        private final Context context;
        private final String appKey;
        private boolean registered;

        ShareApi(Context context, String appKey) {
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            registered = appKey != null && isClientInstalled(context);
            return registered;
        }

        @Override
        public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request) {
            int code;
            String msg = null;
            boolean sent = false;
            if (!isClientInstalled(context)) {
                code = 2;
                msg = "Weibo client is not installed";
            } else if (!registered && !registerApp()) {
                code = 2;
                msg = "app is not registered";
            } else if (!hasContent(request.multiMessage)) {
                code = 2;
                msg = "message has no content";
            } else {
                sent = true;
                code = clientAnswer;
                if (code == 2) {
                    msg = "share failed";
                }
            }
            final Intent response = new Intent(ACTION_RESPONSE);
            response.setClass(activity, activity.getClass());
            response.putExtra(EXTRA_ERR_CODE, code);
            response.putExtra(EXTRA_ERR_MSG, msg);
            response.putExtra(EXTRA_TRANSACTION, request.transaction);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(response);
                }
            });
            return sent;
        }

        private boolean hasContent(WeiboMultiMessage message) {
            if (message == null) {
                return false;
            }
            boolean text = message.textObject != null && !TextUtils.isEmpty(message.textObject.text);
            boolean image = message.imageObject != null && message.imageObject.imageData != null;
            return text || image;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
            response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
            handler.onResponse(response);
            return true;
        }
    }
}
