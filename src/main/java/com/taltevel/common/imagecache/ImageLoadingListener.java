/*
 * One-method listener for the start of an asynchronous load.
 */
package com.taltevel.common.imagecache;

/**
 * 异步加载开始（占位图已设置）时通知
 */
public interface ImageLoadingListener {

    void onLoadingStarted();
}
