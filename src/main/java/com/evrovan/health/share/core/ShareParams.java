package com.evrovan.health.share.core;

import android.text.TextUtils;

import com.evrovan.health.share.IShareable;
import com.evrovan.health.share.converter.IShareEntityConverter;
import com.evrovan.health.share.converter.ShareParamSelftConverter;

/**
 * What one platform shares: title, text, link and image. Being shareable itself, it can be given
 * to ShareDialog as it is.
 */
public class ShareParams implements IShareable<ShareParams> {
    /** The default share image ends in this path on every host that serves it. */
    private static final String DEFAULT_IMAGE_PATH = "/healthbook/icon/health_topic.jpg";

    private String title;
    private String text;
    private String url;
    private String imageUrl;
    private boolean fromWapDialogShare;
    private boolean needTinyUrl;

    /**
     * Whether the url is the default share image, for which the bundled icon is used.
     */
    public static boolean checkIsDefaultImageUrl(String url) {
        return TextUtils.isEmpty(url) || url.endsWith(DEFAULT_IMAGE_PATH);
    }

    @Override
    public IShareEntityConverter createShareParamConverter() {
        return new ShareParamSelftConverter();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isFromWapDialogShare() {
        return fromWapDialogShare;
    }

    public void setFromWapDialogShare(boolean fromWapDialogShare) {
        this.fromWapDialogShare = fromWapDialogShare;
    }

    public boolean isNeedTinyUrl() {
        return needTinyUrl;
    }

    public void setNeedTinyUrl(boolean needTinyUrl) {
        this.needTinyUrl = needTinyUrl;
    }
}
