package com.evrovan.health.share;

import android.graphics.drawable.Drawable;

/**
 * One cell of the share grid: the platform name (or another action) with its title and icon.
 */
public class ShareIconItem {
    private String type;
    private String title;
    private Drawable shareIcon;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getShareIcon() {
        return shareIcon;
    }

    public void setShareIcon(Drawable shareIcon) {
        this.shareIcon = shareIcon;
    }
}
