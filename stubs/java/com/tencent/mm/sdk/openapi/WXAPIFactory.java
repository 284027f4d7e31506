// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves. It plays the WeChat client too:
// the client counts as installed when the package manager knows com.tencent.mm; a request it accepts is answered by
// starting the app's <package>.wxapi.WXEntryActivity with the response in the intent, where handleIntent reads it and
// hands it to onResp. What the client's user does is clientAnswer; a sign-in that the user allows answers with a new
// authorization code for the account signed in to the client (signedInOpenId, ...). The code reads
// "<openid>.<nonce>", and accountForCode gives the account a code was issued for, so the server stand-in can answer
// the token and user-info calls for that user.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WXAPIFactory {

    static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final int THUMB_LIMIT = 32 * 1024;

    private static final String EXTRA_COMMAND = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
    private static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";
    private static final String EXTRA_AUTH_STATE = "_wxapi_sendauth_resp_state";
    private static final int COMMAND_SENDAUTH = 1;
    private static final int COMMAND_SENDMESSAGE = 2;

    /** What the WeChat client's user does with the next requests: a BaseResp.ErrCode value. */
    public static volatile int clientAnswer = BaseResp.ErrCode.ERR_OK;

    /** The account signed in to the WeChat client. */
    public static volatile String signedInOpenId = "oHealthReader0001";
    public static volatile String signedInNickname = "健康读者";
    public static volatile String signedInHeadImgUrl = "";

    private static final Map<String, String[]> ISSUED_CODES = new ConcurrentHashMap<String, String[]>();

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context.getApplicationContext(), appId);
    }

    /** {openid, nickname, headimgurl} of the account a sign-in code was issued for, or null. */
    public static String[] accountForCode(String code) {
        return code == null ? null : ISSUED_CODES.get(code);
    }

    private static class WXApi implements IWXAPI {
        private final Context context;
        private String appId;
        private boolean registered;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (appId != null) {
                this.appId = appId;
            }
            registered = !TextUtils.isEmpty(this.appId) && isWXAppInstalled();
            return registered;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return isWXAppInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled() || (!registered && !registerApp(null))) {
                return false;
            }
            Intent response = new Intent();
            response.setComponent(new ComponentName(context.getPackageName(),
                    context.getPackageName() + ".wxapi.WXEntryActivity"));
            response.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int answer = clientAnswer;
            response.putExtra(EXTRA_ERR_CODE, answer);
            response.putExtra(EXTRA_TRANSACTION, req.transaction);
            if (req instanceof SendAuth.Req) {
                SendAuth.Req auth = (SendAuth.Req) req;
                if (TextUtils.isEmpty(auth.scope)) {
                    return false;
                }
                response.putExtra(EXTRA_COMMAND, COMMAND_SENDAUTH);
                response.putExtra(EXTRA_AUTH_STATE, auth.state);
                if (answer == BaseResp.ErrCode.ERR_OK) {
                    String code = signedInOpenId + "." + UUID.randomUUID().toString().replace("-", "");
                    ISSUED_CODES.put(code, new String[]{signedInOpenId, signedInNickname, signedInHeadImgUrl});
                    response.putExtra(EXTRA_AUTH_CODE, code);
                }
            } else if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                if (share.message == null || !(share.message.mediaObject instanceof WXWebpageObject)
                        || TextUtils.isEmpty(((WXWebpageObject) share.message.mediaObject).webpageUrl)
                        || (share.message.thumbData != null && share.message.thumbData.length > THUMB_LIMIT)) {
                    return false;
                }
                response.putExtra(EXTRA_COMMAND, COMMAND_SENDMESSAGE);
            } else {
                return false;
            }
            if (answer == BaseResp.ErrCode.ERR_SENT_FAILED) {
                response.putExtra(EXTRA_ERR_STR, "send failed");
            }
            deliver(response);
            return true;
        }

        private void deliver(final Intent response) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(response);
                }
            });
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null) {
                return false;
            }
            BaseResp resp;
            switch (intent.getIntExtra(EXTRA_COMMAND, 0)) {
                case COMMAND_SENDAUTH:
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_AUTH_CODE);
                    auth.state = intent.getStringExtra(EXTRA_AUTH_STATE);
                    resp = auth;
                    break;
                case COMMAND_SENDMESSAGE:
                    resp = new SendMessageToWX.Resp();
                    break;
                default:
                    return false;
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_SENT_FAILED);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
