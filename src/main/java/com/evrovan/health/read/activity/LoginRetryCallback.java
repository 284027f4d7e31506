/*
 * Carries on a submission after the account sync started by CommentSubmitListener. On success it
 * sends the same text again with a new CommentSubmitListener, resolving the topic by sid first
 * when topicId is 0. On error it closes the loading dialog and shows the wrapper's message. Only
 * the stored listener's activity is used.
 */
package com.evrovan.health.read.activity;

import com.evrovan.health.utils.SogouLog;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.exception.CyanException;

class LoginRetryCallback implements CallBack {
    final CommentSubmitListener listener;
    final String text;
    final long replyId;
    final String sid;
    final long topicId;

    LoginRetryCallback(CommentSubmitListener listener, String text, long replyId, String sid,
                       long topicId) {
        this.listener = listener;
        this.text = text;
        this.replyId = replyId;
        this.sid = sid;
        this.topicId = topicId;
    }

    @Override
    public void success() {
        SogouLog.debug("cy not login, login then submit comment");
        if(topicId == 0) {
            listener.activity.mCyManager.loadTopicAndSubmit(sid, replyId, text,
                    new CommentSubmitListener(
                            listener.activity, topicId, sid, replyId, text));
        } else {
            listener.activity.mCyManager.submitComment(topicId, replyId, text,
                    new CommentSubmitListener(
                            listener.activity, topicId, sid, replyId, text));
        }
    }

    @Override
    public void error(CyanException e) {
        // The loading dialog was left open while the account synced, so it has to be closed here.
        listener.activity.dismissLoadingDlg();
        listener.activity.handleCySubmitFailed(e);
    }
}
