/*
 * Abstract activity that posts the text and optional bitmap it was started with to Weibo through
 * the "weibo" platform's share API, then turns the client's reply into that platform's callbacks.
 * onCreate reads the extras and hands shareToSina to LocalAsync. The reply comes back through
 * onNewIntent, or through the launching intent when the activity is recreated, and reaches
 * onResponse. onResponse reports success, cancel or error, frees the bitmap and finishes. The
 * onPause/onResume pair closes the screen when the user comes back without a reply.
 */
package com.evrovan.health.share.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.evrovan.health.app.BaseActivity;
import com.taltevel.common.async.LocalAsync;

public abstract class SinaWeiboHandlerActivity extends BaseActivity implements IWeiboHandler.Response {

    SinaWeiboPlatform mPlatform;
    private static final boolean SHARE_CLIENT = true;
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String SCOPE =
        "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";
    Bitmap mBitmap;
    String mText;
    /**
     * Set by every onPause, so the first resume after leaving for the Weibo client finishes the
     * activity; it starts false so the resume right after onCreate does not.
     */
    boolean mIsNeedFinish = false;

    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPlatform = (SinaWeiboPlatform) ShareSDK.getPlatform("weibo");

        // These are the "bitmap" and "text" extras that SinaWeiboPlatform.doShare puts on its
        // intent; the bitmap may be null, which gives a text-only post.
        mBitmap = getIntent().getParcelableExtra("bitmap");
        mText = getIntent().getStringExtra("text");

        // A non-null state means the activity was recreated, so the launching intent is dispatched
        // to onResponse in case it already carries the client's reply.
        if (savedInstanceState != null) {
            mPlatform.getApi().handleWeiboResponse(getIntent(), this);
        }

        LocalAsync.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    shareToSina();
                } catch (Exception e) {
                    // Any exception while building or sending the request is reported to the
                    // platform and closes the screen, since no reply will arrive.
                    mPlatform.triggerOnException(1, e);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mIsNeedFinish) {
            mIsNeedFinish = false;
            finish();

            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsNeedFinish = true;
    }

    private void shareToSina() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = getTextObj(mText);

        if (mBitmap != null) {
            weiboMessage.imageObject = getImageObj(mBitmap);
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        mPlatform.getApi().sendRequest(SinaWeiboHandlerActivity.this, request);
    }

    private ImageObject getImageObj(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    private TextObject getTextObj(String text) {
        TextObject textObject = new TextObject();
        textObject.text = text;
        return textObject;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        mPlatform.getApi().handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Code 0 reports completion and 1 a cancel; every other code goes to triggerOnError with
        // the client's message.
        switch (baseResp.errCode) {
            case 0:
                mPlatform.triggerOnComplete(1, null);
                break;
            case 1:
                mPlatform.triggerOnCancel(1);
                break;
            default:
                mPlatform.triggerOnError(1, baseResp.errCode, baseResp.errMsg);
                break;
        }

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        finish();
    }
}
