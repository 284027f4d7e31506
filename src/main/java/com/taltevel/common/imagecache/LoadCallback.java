/*
 * Three outcomes of a load, each given the url: a drawable with its source, a failure reason, or
 * cancellation.
 */
package com.taltevel.common.imagecache;

import android.graphics.drawable.BitmapDrawable;

/**
 * 加载结果回调，在主线程调用（同步加载时在调用线程）
 */
public interface LoadCallback {

    void onLoaded(String url, BitmapDrawable drawable, ImageSource source);

    void onFailed(String url, ImageException e);

    void onCancelled(String url);
}
