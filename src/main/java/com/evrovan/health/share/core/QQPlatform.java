/*
 * Shares to QQ through the Tencent connect SDK. The constructor builds a QQAuth from the app key
 * and a QQShare from that auth's token. doShare packs the ShareParams into a Bundle, and the inner
 * listener turns the SDK's cancel, complete and error callbacks into the base class's share
 * events. The client counts as valid when the QQ package is installed.
 */
package com.evrovan.health.share.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evrovan.health.utils.SogouLog;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.taltevel.common.util.PackageUtils;

/**
 * QQ平台具体实现类
 *
 */
public class QQPlatform extends Platform {

    private QQAuth mQQAuth;
    /**
     * A single listener instance is reused for every share from this platform.
     */
    private ShareUIListener mShareUIListener = new ShareUIListener();
    public QQShare mQQShare;

    public QQPlatform(Context context) {
        super(context);
        mQQAuth = QQAuth.createInstance(getSettings().getAppKey(), getContext());
        mQQShare = new QQShare(getContext(), mQQAuth.getQQToken());
    }

    @Override
    public boolean needCheckClientValid() {
        return true;
    }

    @Override
    public boolean isClientValid() {
        return PackageUtils.isPackageInstalled(getContext(), "com.tencent.mobileqq");
    }

    @Override
    public String getName() {
        return PlatformType.PLATFORM_QQ;
    }

    @Override
    protected void doShare(Activity context, ShareParams shareParams) {
        Bundle params = new Bundle();
        // The numeric req_type and cflag values are passed to the SDK unchanged.
        params.putInt("req_type", 1);
        params.putString("title", shareParams.getTitle());
        params.putString("summary", shareParams.getText());
        params.putString("targetUrl", shareParams.getUrl());
        params.putString("imageUrl", shareParams.getImageUrl());
        // The app name comes from this platform's settings, not from the ShareParams.
        params.putString("appName", getSettings().getAppName());
        params.putInt("cflag", 2);
        mQQShare.shareToQQ(context, params, mShareUIListener);
    }

    public class ShareUIListener implements IUiListener {

        @Override
        public void onCancel() {
            triggerOnCancel(PlatformActionListener.ACTION_SHARE);
        }

        @Override
        public void onComplete(Object arg0) {
            // The SDK's response object is dropped, so listeners receive a null result map.
            triggerOnComplete(PlatformActionListener.ACTION_SHARE, null);
        }

        @Override
        public void onError(UiError errorCode) {
            // The code, message and detail are logged, but only the code and message reach the
            // listener.
            SogouLog.warn("shareQQ errorCode : " + errorCode.errorCode + ", msg = " + errorCode.errorMessage + ", detail : "
                + errorCode.errorDetail);
            triggerOnError(PlatformActionListener.ACTION_SHARE, errorCode.errorCode, errorCode.errorMessage);
        }
    }

}
