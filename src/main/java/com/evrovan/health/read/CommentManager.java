/*
 * Drives comment writing for a host activity. comment and reply open an editor screen; if the
 * WeChat login is missing they go through a login screen first, and if only the SDK session is
 * missing they sync that account into the comment SDK first. The activity must forward its results
 * to onActivityResult. After login (request 10001) that method reopens the editor; after the
 * editor closes (request 10000) it either clears the draft and notifies a detail screen, or keeps
 * the unfinished text. The draft is shared across these calls, so a cancelled comment reappears
 * next time.
 */
package com.evrovan.health.read;

import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.base.widget.LoadingDialog;
import com.evrovan.health.read.activity.CommentLoginActivity;
import com.evrovan.health.read.activity.CommentWriteActivity;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.share.core.WeiXinLoginManager;
import com.evrovan.health.utils.ClickUtils;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.TopicCountResp;
import com.taltevel.common.util.ToastUtils;

public class CommentManager {
    private BaseActivity activity;
    private CyanSdkWrapper cyanHelper;

    private LoadingDialog loading;
    /**
     * Unfinished text kept between editor sessions: set from a cancel result, cleared to "" after
     * a submit, and passed to each new editor.
     */
    private CharSequence draft;

    public CommentManager(BaseActivity activity) {
        this.activity = activity;
        this.cyanHelper = new CyanSdkWrapper(activity);
    }

    /**
     * Ignored on rapid repeated taps; a top-level comment uses topic and reply ids of 0 and an
     * empty hint.
     */
    public void comment(final String sourceId) {
        if (ClickUtils.isFastClick()) {
            return;
        }

        String title = activity.getString(R.string.comment);
        String hint = "";
        openCommentEditor(sourceId, 0L, 0L, title, hint, draft);
    }

    public void reply(final String sourceId, final long topicId, final long replyId, final String nickname) {
        if (ClickUtils.isFastClick()) {
            return;
        }

        String title = activity.getString(R.string.read_comment_reply);
        // The hint is built from the nickname of the author being answered.
        String hint = activity.getString(R.string.read_comment_reply_to, nickname);
        openCommentEditor(sourceId, topicId, replyId, title, hint, draft);
    }

    /**
     * Returns true for both request codes this class issues, even when the result code matches
     * neither branch, and false otherwise, so the activity can handle its other requests.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = true;
        if (requestCode == 10001) {
            if (resultCode == CommentLoginActivity.RESPONSE_CODE_LOGIN_SUCCESS) {
                String title = data.getStringExtra("title");
                String hint = data.getStringExtra("hint");
                // The login screen is expected to return the same sid, topic id, reply id, title
                // and hint it was started with, so the editor opens as first requested.
                openCommentEditor(data.getStringExtra("sid"), data.getLongExtra("topicid", 0L), data.getLongExtra("replyid", 0L), title, hint, draft);
            }

        } else if (requestCode == 10000) {
            if (resultCode == CommentWriteActivity.RESPONSE_CODE_SUBMIT) {
                draft = "";
                ToastUtils.show(activity, R.string.read_comment_submit_success);
                if (activity instanceof ReadDetailActivity) {
                    // A positive reply id means the submission answered an existing comment:
                    // replyid 57 gives true, while a new comment with 0 gives false.
                    boolean isLocalReply = data.getLongExtra("replyid", 0L) > 0L;
                    ((ReadDetailActivity) activity).onSubmitCommentSuccess(isLocalReply);
                }

            } else if (resultCode == CommentWriteActivity.RESPONSE_CODE_CANCEL) {
                draft = data.getCharSequenceExtra("unfinish-comment");
            }

        } else {
            handled = false;
        }

        return handled;
    }

    public void getTopicCount(String sourceId, CyanRequestListener<TopicCountResp> listener) {
        cyanHelper.getCommentCount(sourceId, listener);
    }

    /**
     * Picks one of three paths. Without a WeChat login it opens the login screen. With an SDK
     * session it opens the editor directly. Otherwise it syncs the WeChat account, showing a
     * loading dialog until the callback, and then opens the editor or shows a mapped error. The
     * editor always receives the draft field.
     */
    private void openCommentEditor(final String sourceId, final long topicId, final long replyId, final String title, final String hint,
                                   CharSequence commentDraft) {
        if (!WeiXinLoginManager.getInstance().isLogin()) {
            CommentLoginActivity.gotoActivityForResult(activity, sourceId, topicId, replyId, title, hint, 10001);

        } else if (cyanHelper.isLoggedIn()){
            CommentWriteActivity.gotoActivityForResult(activity, sourceId, topicId, replyId, title, hint, draft, 10000);

        } else {
            showLoading();
            cyanHelper.syncAccount(WeiXinLoginManager.getInstance().getUserInfo(), new CallBack() {
                @Override
                public void success() {
                    hideLoading();
                    CommentWriteActivity.gotoActivityForResult(activity, sourceId, topicId, replyId, title, hint, draft, 10000);
                }

                @Override
                public void error(CyanException e) {
                    hideLoading();
                    ToastUtils.show(activity, cyanHelper.getErrorMessage(e));
                }
            });
        }
    }

    private void showLoading() {
        if (loading == null) {
            // Created lazily and discarded in hideLoading, so each account sync gets a new dialog.
            loading = new LoadingDialog(activity, new Handler());
        }
        loading.showLoading();
    }

    private void hideLoading() {
        if (loading != null) {
            loading.dismissLoading();
            loading = null;
        }
    }

	/**
	 * 通知网页刷新评论区块
	 */
	public void refreshBlockComment(WebView webView) {
		// Calls refreshBlockComment on the page's window.Chapter object, which the loaded page has
		// to define.
		webView.loadUrl("javascript:window.Chapter.refreshBlockComment()");
	}
}
