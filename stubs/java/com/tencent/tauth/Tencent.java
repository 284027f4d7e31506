// Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves. It plays the QQ client too (package
// com.tencent.mobileqq, looked up in the package manager; QZone shares without it go through the web page, as the
// real SDK does): a share is checked as the SDK checks it and answered on the main thread through the IUiListener,
// as the client's user decides (clientAnswer).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    public static final int ANSWER_COMPLETE = 0;
    public static final int ANSWER_CANCEL = 1;
    public static final int ANSWER_ERROR = 2;
    /** Error code of a share request the SDK refuses (missing or wrong parameter, no client). */
    public static final int ERROR_PARAM = -6;

    /** What the QQ client's user does with the next shares: ANSWER_COMPLETE, ANSWER_CANCEL or ANSWER_ERROR. */
    public static volatile int clientAnswer = ANSWER_COMPLETE;

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        String problem = null;
        if (TextUtils.isEmpty(appId)) {
            problem = "appid is empty";
        } else if (TextUtils.isEmpty(params.getString("title"))) {
            problem = "title is empty";
        } else if (TextUtils.isEmpty(params.getString("targetUrl"))) {
            problem = "targetUrl is empty";
        }
        answer(problem, listener);
    }

    /** Answers a share on the main thread: the refusal when problem is set, otherwise the user's answer. */
    public static void answer(final String problem, final IUiListener listener) {
        final int answer = clientAnswer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (problem != null) {
                    listener.onError(new UiError(ERROR_PARAM, "share parameters are not valid", problem));
                } else if (answer == ANSWER_CANCEL) {
                    listener.onCancel();
                } else if (answer == ANSWER_ERROR) {
                    listener.onError(new UiError(-1, "share failed", "the QQ client reported a failure"));
                } else {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("ret", 0);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    listener.onComplete(result);
                }
            }
        });
    }

    /** Whether the QQ client is installed. */
    public static boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
