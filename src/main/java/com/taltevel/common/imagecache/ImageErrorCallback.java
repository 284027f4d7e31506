/*
 * A LoadCallback for callers that only care about failures: subclasses override onError, which
 * onFailed calls with the same url and reason.
 */
package com.taltevel.common.imagecache;

import android.graphics.drawable.BitmapDrawable;

/**
 * 只关心失败的回调：失败转给 onError，成功和取消不做事
 */
public class ImageErrorCallback implements LoadCallback {

    @Override
    public void onLoaded(String url, BitmapDrawable drawable, ImageSource source) {
    }

    @Override
    public void onFailed(String url, ImageException e) {
        onError(url, e);
    }

    @Override
    public void onCancelled(String url) {
    }

    public void onError(String url, ImageException e) {
    }
}
