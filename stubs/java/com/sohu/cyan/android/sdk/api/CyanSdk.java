// Stand-in for the Sohu Changyan comments SDK (com.sohu.cyan.android.sdk), which no registry serves. It keeps the
// comments service in memory: one topic per article (source id) with its comments, the account the app handed over
// (the access token exists from then until logOut), and answers on the main thread like the SDK's HTTP calls do.
// Errors are the service's codes: 992001 no network, 10207 no account, 10101 no such topic, 10110 empty comment.
package com.sohu.cyan.android.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCountResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CyanSdk {

    static final int ERROR_NETWORK = 992001;
    static final int ERROR_NOT_LOGGED_IN = 10207;
    static final int ERROR_TOPIC_NOT_EXIST = 10101;
    static final int ERROR_NO_CONTENT = 10110;
    static final int ERROR_ACCOUNT = 10204;
    static final int ERROR_NOT_REGISTERED = -1;

    private static CyanSdk sInstance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Config config;
    private boolean registered;
    private AccountInfo account;
    private String accessToken;

    private final Map<String, Topic> topicsBySource = new HashMap<String, Topic>();
    private final Map<Long, Topic> topicsById = new HashMap<Long, Topic>();
    private long nextTopicId = 1000;
    private long nextCommentId = 1;

    private static class Topic {
        long id;
        String sourceId;
        String title;
        final List<Comment> comments = new ArrayList<Comment>();
    }

    private static class Comment {
        long id;
        long replyId;
        String content;
        String referId;
        String nickname;
        long time;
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

    public void setAccountInfo(final AccountInfo accountInfo, final CallBack callBack) {
        answer(new Runnable() {
            @Override
            public void run() {
                CyanException error = null;
                synchronized (CyanSdk.this) {
                    if (!isNetworkConnected()) {
                        error = new CyanException(ERROR_NETWORK, "network is not available");
                    } else if (accountInfo == null || TextUtils.isEmpty(accountInfo.isv_refer_id)) {
                        error = new CyanException(ERROR_ACCOUNT, "account has no user id");
                    } else {
                        account = accountInfo;
                        accessToken = UUID.randomUUID().toString();
                    }
                }
                if (error != null) {
                    callBack.error(error);
                } else {
                    callBack.success();
                }
            }
        });
    }

    public synchronized void logOut() throws CyanException {
        account = null;
        accessToken = null;
    }

    public void getCommentCount(final String sourceId, String url, final long topicId,
                                final CyanRequestListener<TopicCountResp> listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkConnected()) {
                    listener.onRequestFailed(new CyanException(ERROR_NETWORK, "network is not available"));
                    return;
                }
                TopicCountResp resp = new TopicCountResp();
                synchronized (CyanSdk.this) {
                    Topic topic = topicId > 0 ? topicsById.get(topicId) : topicsBySource.get(sourceId);
                    resp.count = topic == null ? 0 : topic.comments.size();
                }
                listener.onRequestSucceeded(resp);
            }
        });
    }

    public void loadTopic(final String sourceId, String url, final String title, String category, int pageSize,
                          int hotSize, String orderBy, String scope, int style, int depth,
                          final CyanRequestListener<TopicLoadResp> listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkConnected()) {
                    listener.onRequestFailed(new CyanException(ERROR_NETWORK, "network is not available"));
                    return;
                }
                if (TextUtils.isEmpty(sourceId)) {
                    listener.onRequestFailed(new CyanException(ERROR_TOPIC_NOT_EXIST, "topic has no source id"));
                    return;
                }
                TopicLoadResp resp = new TopicLoadResp();
                synchronized (CyanSdk.this) {
                    Topic topic = topicsBySource.get(sourceId);
                    if (topic == null) {
                        topic = new Topic();
                        topic.id = nextTopicId++;
                        topic.sourceId = sourceId;
                        topic.title = title;
                        topicsBySource.put(sourceId, topic);
                        topicsById.put(topic.id, topic);
                    }
                    resp.topic_id = topic.id;
                }
                listener.onRequestSucceeded(resp);
            }
        });
    }

    public void submitComment(final long topicId, final String content, final long replyId, String attach,
                              int from, float score, String meta, final CyanRequestListener<SubmitResp> listener)
            throws CyanException {
        synchronized (this) {
            if (!registered) {
                throw new CyanException(ERROR_NOT_REGISTERED, "sdk is not registered");
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                CyanException error = null;
                SubmitResp resp = new SubmitResp();
                synchronized (CyanSdk.this) {
                    Topic topic = topicsById.get(topicId);
                    if (!isNetworkConnected()) {
                        error = new CyanException(ERROR_NETWORK, "network is not available");
                    } else if (accessToken == null) {
                        error = new CyanException(ERROR_NOT_LOGGED_IN, "user is not logged in");
                    } else if (topic == null) {
                        error = new CyanException(ERROR_TOPIC_NOT_EXIST, "topic does not exist");
                    } else if (content == null || content.trim().length() == 0) {
                        error = new CyanException(ERROR_NO_CONTENT, "comment has no content");
                    } else {
                        Comment comment = new Comment();
                        comment.id = nextCommentId++;
                        comment.replyId = replyId;
                        comment.content = content;
                        comment.referId = account.isv_refer_id;
                        comment.nickname = account.nickname;
                        comment.time = System.currentTimeMillis();
                        topic.comments.add(comment);
                        resp.id = comment.id;
                    }
                }
                if (error != null) {
                    listener.onRequestFailed(error);
                } else {
                    listener.onRequestSucceeded(resp);
                }
            }
        });
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void answer(Runnable request) {
        mainHandler.post(request);
    }
}
