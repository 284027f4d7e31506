// Stand-in for the QQ open SDK (com.tencent.connect), which no registry serves: sharing to a QQ chat. It needs the QQ
// client (package com.tencent.mobileqq); the answer comes as com.tencent.tauth.Tencent gives it.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class QQShare {
    private final Context context;
    private final QQToken token;

    public QQShare(Context context, QQToken token) {
        this.context = context;
        this.token = token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        String problem = null;
        if (!Tencent.isQQInstalled(context)) {
            problem = "QQ client is not installed";
        } else if (token == null || TextUtils.isEmpty(token.getAppId())) {
            problem = "appid is empty";
        } else if (TextUtils.isEmpty(params.getString("title"))) {
            problem = "title is empty";
        } else if (TextUtils.isEmpty(params.getString("targetUrl"))) {
            problem = "targetUrl is empty";
        }
        Tencent.answer(problem, listener);
    }
}
