package com.taltevel.common.imagecache;

import android.graphics.Bitmap;

import java.io.FileDescriptor;

/**
 * 接管加载结果。返回 true 表示自己处理了，加载器就不再把图片设置到目标上。
 */
public interface ImageLoadCallback {

    /**
     * 图片已解码（来自内存、磁盘缓存或网络）
     */
    boolean interceptBitmap(Bitmap bitmap, ImageSource source);

    /**
     * 刚从网络下载完的文件，在后台线程调用；返回 true 则不再解码
     */
    boolean interceptFileDescriptor(FileDescriptor fd);
}
