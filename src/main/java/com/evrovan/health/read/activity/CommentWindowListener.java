/*
 * Callback for opening a write-comment or reply-comment window for an item.
 */
package com.evrovan.health.read.activity;

public interface CommentWindowListener {
    void showWriteCommentWindow(String sid);

    void showReplyCommentWindow(long channel, long cmtId, String sid);
}
