// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves. authorize plays the Weibo client's
// sign-in screen: its result (a new token, or a cancel when the client's user does not share, see
// WeiboShareSDK.clientAnswer) goes through authorizeCallBack, as the activity's onActivityResult would pass it, to the
// listener; without the client (package com.sina.weibo) the listener gets a WeiboException.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.UUID;

public class SsoHandler {
    static final int REQUEST_CODE = 32973;
    private static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 3600;

    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        final boolean installed = isClientInstalled();
        final int answer = WeiboShareSDK.clientAnswer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!installed) {
                    SsoHandler.this.listener.onWeiboException(new WeiboException("Weibo client is not installed"));
                    return;
                }
                Intent data = new Intent();
                int resultCode = Activity.RESULT_CANCELED;
                if (answer == 0) {
                    resultCode = Activity.RESULT_OK;
                    data.putExtra("uid", String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 10000000000L)));
                    data.putExtra("access_token", UUID.randomUUID().toString().replace("-", ""));
                    data.putExtra("refresh_token", UUID.randomUUID().toString().replace("-", ""));
                    data.putExtra("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
                }
                authorizeCallBack(REQUEST_CODE, resultCode, data);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle values = data.getExtras();
            listener.onComplete(values != null ? values : new Bundle());
        } else {
            listener.onCancel();
        }
    }

    private boolean isClientInstalled() {
        try {
            activity.getPackageManager().getPackageInfo("com.sina.weibo", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
