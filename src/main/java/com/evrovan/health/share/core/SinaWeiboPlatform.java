/*
 * Weibo share platform. The constructor creates and registers the share API with the configured
 * app key. doPrepareShareInBackground turns the share image into a small thumbnail held in
 * mTempBitmap, and doShare hands that thumbnail and the text to SinaEntryActivity and then clears
 * the field. needPrepareShare always returns true, so preparation is requested for every share.
 */
package com.evrovan.health.share.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.evrovan.health.R;
import com.evrovan.health.SinaEntryActivity;
import com.evrovan.health.utils.FileUtils;
import com.taltevel.common.util.BitmapCropUtil;
import com.taltevel.common.util.PackageUtils;

public class SinaWeiboPlatform extends Platform {

    private IWeiboShareAPI mWeiboShareAPI;
    private static final int THUMB_SIZE = 200;
    private Context mContext;
    private Bitmap mTempBitmap = null;

    public SinaWeiboPlatform(Context context) {
        super(context);
        mContext = context;
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, getSettings().getAppKey());
        mWeiboShareAPI.registerApp();
    }

    public IWeiboShareAPI getApi() {
        return mWeiboShareAPI;
    }

    public void setApi(IWeiboShareAPI api) {
        mWeiboShareAPI = api;
    }

    @Override
    protected boolean needPrepareShare(ShareParams params) {
        return true;
    }

    @Override
    protected void doPrepareShareInBackground(ShareParams params) {
        // A null load leaves mTempBitmap untouched; since doShare clears it after each share, the
        // post then normally goes out text-only.
        final Bitmap icon = FileUtils.loadBitmap(params.getImageUrl());
        if (icon == null) {
            return;
        }
        final Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, THUMB_SIZE, THUMB_SIZE, true);
        mTempBitmap = BitmapCropUtil.crop(scaledIcon, 100);
        // createScaledBitmap can return the source itself when it is already 200x200, so the
        // isRecycled checks keep that one bitmap from being recycled twice.
        if (!icon.isRecycled()) {
            icon.recycle();
        }
        if (!scaledIcon.isRecycled()) {
            scaledIcon.recycle();
        }
    }

    @Override
    protected void doShare(Activity activity, ShareParams params) {
        // Shares from the wap dialog wrap the text in 【】 and append the app name in parentheses;
        // all others send the text unchanged.
        String text = params.isFromWapDialogShare() ? String.format("【%s】（分享自%s）", params.getText(),
            activity.getString(R.string.app_name)) : params.getText();

        Intent intent = new Intent(activity, SinaEntryActivity.class);
        intent.putExtra("text", text);
        intent.putExtra("bitmap", mTempBitmap);
        mTempBitmap = null;
        activity.startActivity(intent);
    }

    @Override
    public boolean isClientValid() {
        return PackageUtils.isPackageInstalled(mContext, "com.sina.weibo");
    }

    @Override
    public String getName() {
        return "weibo";
    }

}
