/*
 * Shares to QZone through a Tencent SDK instance created from the app key. doShare puts the title,
 * summary, target URL and a one-element image list into a Bundle. The inner listener maps the
 * SDK's cancel, complete and error callbacks to the base class's share events. Validity checks for
 * the QQ package, but needCheckClientValid returns false.
 */
package com.evrovan.health.share.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evrovan.health.utils.SogouLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.taltevel.common.util.PackageUtils;

import java.util.ArrayList;

/**
 * QQ QZone平台具体实现类
 *
 */
public class QZonePlatform extends Platform {
    private ShareUIListener mShareUIListener = new ShareUIListener();
    public Tencent mTencent;

    public QZonePlatform(Context context) {
        super(context);
        mTencent = Tencent.createInstance(getSettings().getAppKey(), context);
    }

    @Override
    public String getName() {
        return PlatformType.PLATFORM_QZONE;
    }

    @Override
    public boolean needCheckClientValid() {
        // Tells callers to skip the client check, even though isClientValid is implemented.
        return false;
    }

    @Override
    public boolean isClientValid() {
        return PackageUtils.isPackageInstalled(getContext(), "com.tencent.mobileqq");
    }

    @Override
    protected void doShare(Activity context, ShareParams shareParams) {
        Bundle params = new Bundle();
        // QZone takes image URLs as a list, so the single image is wrapped in one; a null image
        // URL is added as a null element.
        ArrayList<String> imageUrl = new ArrayList<String>();
        imageUrl.add(shareParams.getImageUrl());
        params.putInt("req_type", 0);
        params.putString("title", shareParams.getTitle());
        params.putString("summary", shareParams.getText());
        params.putString("targetUrl", shareParams.getUrl());
        params.putStringArrayList("imageUrl", imageUrl);
        mTencent.shareToQzone(context, params, mShareUIListener);
    }

    public class ShareUIListener implements IUiListener {

        @Override
        public void onCancel() {
            triggerOnCancel(PlatformActionListener.ACTION_SHARE);
        }

        @Override
        public void onComplete(Object arg0) {
            // Completion reports a null result map and drops the SDK's response.
            triggerOnComplete(PlatformActionListener.ACTION_SHARE, null);
        }

        @Override
        public void onError(UiError errorCode) {
            SogouLog.warn("shareQZone errorCode : " + errorCode.errorCode + ", msg = " + errorCode.errorMessage + ", detail : "
                + errorCode.errorDetail);
            triggerOnError(PlatformActionListener.ACTION_SHARE, errorCode.errorCode, errorCode.errorMessage);
        }
    }
}
