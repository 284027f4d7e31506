/*
 * Handles the result of one comment submission. On success it closes the loading dialog, returns
 * RESPONSE_CODE_SUBMIT with the activity's launching intent, and closes the editor. On failure it
 * either syncs the WeiXinLoginManager account and resubmits through LoginRetryCallback, or shows
 * the wrapper's error message. It keeps the submission's topic id, sid, reply id and text so that
 * a retry repeats the same request.
 */
package com.evrovan.health.read.activity;

import com.evrovan.health.share.core.WeiXinLoginManager;
import com.evrovan.health.utils.SogouLog;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;

class CommentSubmitListener implements CyanRequestListener {
    final CommentWriteActivity activity;
    final long topicId;
    final String sid;
    final long replyId;
    final String text;

    CommentSubmitListener(CommentWriteActivity activity, long topicId, String sid,
                          long replyId, String text) {
        this.activity = activity;
        this.topicId = topicId;
        this.sid = sid;
        this.replyId = replyId;
        this.text = text;
    }

    @Override
    public void onRequestSucceeded(Object response) {
        handleSubmitResponse((SubmitResp) response);
    }

    public void handleSubmitResponse(SubmitResp response) {
        activity.dismissLoadingDlg();
        // The caller tells success from cancel by this result code; the intent passed back is just
        // the one that started the editor.
        activity.setResult(CommentWriteActivity.RESPONSE_CODE_SUBMIT, activity.getIntent());
        activity.doExit();

    }

    @Override
    public void onRequestFailed(CyanException e) {
        // on error code 10207, sync the WeChat login account and submit again
        if(e.i == 10207) {
            if(WeiXinLoginManager.getInstance().isLogin()) {
                // The loading dialog stays open through the account sync and the resubmission, and
                // LoginRetryCallback closes it if the sync fails.
                activity.mCyManager.syncAccount(WeiXinLoginManager.getInstance().getUserInfo(),
                        new LoginRetryCallback(this, text, replyId, sid, topicId));
            } else {
                SogouLog.error("cannot reach here");
                activity.dismissLoadingDlg();
                activity.handleCySubmitFailed(e);
            }
        } else {
            activity.dismissLoadingDlg();
            activity.handleCySubmitFailed(e);
        }
    }
}
