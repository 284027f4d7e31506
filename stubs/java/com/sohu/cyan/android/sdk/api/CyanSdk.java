// Stand-in for the Sohu Changyan comments SDK (com.sohu.cyan.android.sdk), which no registry serves. Like the SDK, it
// keeps the account's access token (from setAccountInfo until logOut) and asks the comments service over HTTP, off the
// main thread, answering on it; the service is the server stand-in's comments host (http://comments.example), which
// keeps one topic per article (source id) with its comments. Errors are the service's codes: 992001 no network,
// 10204 account without id, 10207 no account, 10101 no such topic, 10110 empty comment.
package com.sohu.cyan.android.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCountResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends each account, count, topic and submit call as a form POST to one fixed host on a pool
 * thread and answers on the main thread. No network, a failed connection or an unreadable reply
 * all become code 992001. An error_code in the reply becomes that code.
 */
public class CyanSdk {

    static final int ERROR_NETWORK = 992001;
    static final int ERROR_NOT_REGISTERED = -1;
    private static final String SERVICE = "http://comments.example";

    private static CyanSdk sInstance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Config config;
    private boolean registered;
    private String accessToken;

    /** What a call to the service gives back: its JSON answer, or the service's error. */
    private interface Answer {
        void ok(JSONObject reply);

        void error(CyanException e);
    }

    private CyanSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void register(Context context, String appId, String appKey, String redirectUrl,
                                             Config config) throws CyanException {
        if (config == null) {
            throw new CyanException(ERROR_NOT_REGISTERED, "config is null");
        }
        CyanSdk sdk = getInstance(context);
        sdk.config = config;
        sdk.registered = true;
    }

    public static synchronized CyanSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CyanSdk(context);
        }
        return sInstance;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public void setAccountInfo(AccountInfo accountInfo, final CallBack callBack) {
        call("/account", form("isv_refer_id", accountInfo.isv_refer_id, "nickname", accountInfo.nickname,
                "img_url", accountInfo.img_url), new Answer() {
            @Override
            public void ok(JSONObject reply) {
                synchronized (CyanSdk.this) {
                    accessToken = reply.optString("access_token");
                }
                callBack.success();
            }

            @Override
            public void error(CyanException e) {
                callBack.error(e);
            }
        });
    }

    public synchronized void logOut() throws CyanException {
        accessToken = null;
    }

    /**
     * url is ignored; only source_id and topic_id are sent.
     */
    public void getCommentCount(String sourceId, String url, long topicId,
                                final CyanRequestListener<TopicCountResp> listener) {
        call("/topic/count", form("source_id", sourceId, "topic_id", String.valueOf(topicId)), new Answer() {
            @Override
            public void ok(JSONObject reply) {
                TopicCountResp resp = new TopicCountResp();
                resp.count = reply.optLong("count");
                listener.onRequestSucceeded(resp);
            }

            @Override
            public void error(CyanException e) {
                listener.onRequestFailed(e);
            }
        });
    }

    /**
     * Only sourceId and title reach the service; url, category, pageSize, hotSize, orderBy, scope,
     * style and depth are ignored. The reply fills just topic_id, with no comments.
     */
    public void loadTopic(String sourceId, String url, String title, String category, int pageSize,
                          int hotSize, String orderBy, String scope, int style, int depth,
                          final CyanRequestListener<TopicLoadResp> listener) {
        call("/topic/load", form("source_id", sourceId, "title", title), new Answer() {
            @Override
            public void ok(JSONObject reply) {
                TopicLoadResp resp = new TopicLoadResp();
                resp.topic_id = reply.optLong("topic_id");
                listener.onRequestSucceeded(resp);
            }

            @Override
            public void error(CyanException e) {
                listener.onRequestFailed(e);
            }
        });
    }

    /**
     * attach, from, score and meta are not sent.
     */
    public void submitComment(long topicId, String content, long replyId, String attach,
                              int from, float score, String meta, final CyanRequestListener<SubmitResp> listener)
            throws CyanException {
        synchronized (this) {
            if (!registered) {
                throw new CyanException(ERROR_NOT_REGISTERED, "sdk is not registered");
            }
        }
        call("/comment/submit", form("access_token", getAccessToken(), "topic_id", String.valueOf(topicId),
                "content", content, "reply_id", String.valueOf(replyId)), new Answer() {
            @Override
            public void ok(JSONObject reply) {
                SubmitResp resp = new SubmitResp();
                resp.id = reply.optLong("id");
                listener.onRequestSucceeded(resp);
            }

            @Override
            public void error(CyanException e) {
                listener.onRequestFailed(e);
            }
        });
    }

    /** Posts the form to the service on a pool thread and hands its answer to the main thread. */
    private void call(final String path, final String form, final Answer answer) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                CyanException error;
                try {
                    if (!isNetworkConnected()) {
                        throw new IOException("network is not available");
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE + path).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    reply = new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
                    error = reply.has("error_code") ? new CyanException(reply.getInt("error_code"), reply.optString("error_msg")) : null;
                } catch (Exception e) {
                    error = new CyanException(ERROR_NETWORK, String.valueOf(e.getMessage()));
                }
                final JSONObject answered = reply;
                final CyanException failed = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failed != null) {
                            answer.error(failed);
                        } else {
                            answer.ok(answered);
                        }
                    }
                });
            }
        });
    }

    /** A form body of name-value pairs; a null value is left out. */
    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                sb.append(sb.length() > 0 ? "&" : "").append(pairs[i]).append('=').append(Uri.encode(pairs[i + 1]));
            }
        }
        return sb.toString();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
