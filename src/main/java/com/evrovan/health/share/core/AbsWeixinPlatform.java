/*
 * Shares a web page to WeChat. The constructor registers the app key with the WeChat API. A
 * background preparation step loads thumbnail bytes, and doShare builds the page message, attaches
 * those bytes and sends it to the scene the subclass chooses. The thumbnail is held in
 * mTempShareBitmapData between the two steps, so doPrepareShareInBackground has to run before
 * doShare. Platform.share does this because needPrepareShare returns true. The time of each send
 * is recorded for package callers.
 */
package com.evrovan.health.share.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrovan.health.app.HealthApplication;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.taltevel.common.util.BitmapCropUtil;
import com.taltevel.common.util.FileStorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class AbsWeixinPlatform extends Platform {

    /**
     * Edge length in pixels; remote images are scaled to 70x70 before compression.
     */
    private static final int THUMB_SIZE = 70;
    /**
     * Size bound in kilobytes that is passed to compressBitmap for the scaled thumbnail.
     */
    private static final int MAX_SIZE_IN_KB = 30;

    private IWXAPI api;
    private long lastShareTime = 0;
    /**
     * Thumbnail bytes handed from the background preparation to doShare, then cleared there so a
     * later share cannot reuse them.
     */
    private byte[] mTempShareBitmapData = null;

    public AbsWeixinPlatform(Context context) {
        super(context);
        // The key comes from this platform's settings, so ShareSDK must already hold its settings
        // map when this constructor runs.
        api = WXAPIFactory.createWXAPI(context, getSettings().getAppKey(), false);
        api.registerApp(getSettings().getAppKey());
    }

    long getLastShareTime() {
        return lastShareTime;
    }

    public IWXAPI getApi() {
        return api;
    }

    @Override
    public boolean isClientValid() {
        return api != null && api.isWXAppInstalled() && api.isWXAppSupportAPI();
    }

    @Override
    protected boolean needPrepareShare(ShareParams shareParams) {
        // Weixin share tmp bitmap
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    protected void doPrepareShareInBackground(ShareParams shareParams) {
        // Weixin share tmp bitmap
        String url = shareParams.getImageUrl();
        try {
            // A non-default URL is downloaded and shrunk; the default image is read from the
            // bundled share_icon.jpg asset instead of over the network.
            if (!ShareParams.checkIsDefaultImageUrl(url)) {
                InputStream in = new URL(url).openStream();
                Bitmap bmp;
                try {
                    bmp = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                // If decoding yields null, the field keeps its current value, which is null after
                // construction or after a doShare, and the message is sent without a thumbnail.
                if (bmp != null) {
                    Bitmap resizeBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    resizeBmp = BitmapCropUtil.compressBitmap(resizeBmp, MAX_SIZE_IN_KB);
                    bmp.recycle();
                    mTempShareBitmapData = BitmapCropUtil.bitmapToBytes(resizeBmp, true);
                }
            } else {
                InputStream is = HealthApplication.getInstance().getAssets().open("share_icon.jpg");
                mTempShareBitmapData = FileStorage.readBytes(is);
                is.close();
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doShare(Activity context, ShareParams shareParams) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareParams.getUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // A subclass that returns true from shouldSpecially uses the text as both title and
        // description when the share comes from the wap dialog.
        if (shouldSpecially() && shareParams.isFromWapDialogShare()) {
            msg.title = shareParams.getText();
            msg.description = shareParams.getText();
        } else {
            msg.title = shareParams.getTitle();
            msg.description = shareParams.getText();
        }
        msg.thumbData = mTempShareBitmapData;
        mTempShareBitmapData = null;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = getScene();
        // The time is stored before sendReq, so it is updated even when the send fails.
        lastShareTime = System.currentTimeMillis();
        boolean res = api.sendReq(req);
        // A false return from sendReq is reported to the listener as error code -1 on the share
        // action.
        if (!res) {
            triggerOnError(PlatformActionListener.ACTION_SHARE, -1, "sendReq return false");
        }
    }

    private String buildTransaction(final String type) {
        // The current milliseconds are appended to the type, e.g. "webpage" plus 1234 gives
        // "webpage1234"; a null type yields only the milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Each subclass supplies the WeChat scene code that is placed in req.scene.
     */
    protected abstract int getScene();

    /**
     * The default of false keeps the normal mapping of title and text.
     */
    protected boolean shouldSpecially() {
        return false;
    }
}
