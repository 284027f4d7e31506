/*
 * Holds one shared article with its share time as text, and gives the list null-safe values for
 * display.
 */
package com.evrovan.health.sharehistory;

import android.text.TextUtils;

import com.evrovan.health.read.entity.NewsEntity;
import com.taltevel.common.util.TimeUtils;

public class ShareRecord {
    private NewsEntity article;
    private String shareTime;

    public NewsEntity getArticle() {
        return article;
    }

    public String getTitle() {
        return article == null ? "" : article.getTitle();
    }

    public String getLink() {
        return article == null ? "" : article.getLink();
    }

    public boolean isTv() {
        return article == null ? false : article.isTv();
    }

    public int getViewType() {
        // A missing article maps to type 0, the adapter's text-only row.
        return article == null ? 0 : article.getType();
    }

    public String getShareTime() {
        return shareTime;
    }

    public String getShareTimeText() {
        if (TextUtils.isEmpty(getShareTime())) {
            return "";
        } else {
            long dateTime = 0;
            try {
                // The time is expected as epoch milliseconds in text. Text that does not parse is
                // formatted as 0 instead of throwing, and a fixed suffix is appended.
                dateTime = Long.valueOf(getShareTime());
            } catch (NumberFormatException e) {
            }
            return TimeUtils.formatTime(dateTime) + " 分享";
        }
    }

    public ShareRecord(String shareTime, NewsEntity article) {
        this.shareTime = shareTime;
        this.article = article;
    }

}
