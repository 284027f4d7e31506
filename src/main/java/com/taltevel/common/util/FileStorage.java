/*
 * Gives static access to the image cache directory and reads whole streams; init stores a root
 * name in a static field.
 */
package com.taltevel.common.util;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片缓存目录就是应用的 FileUtils.getImageCacheDir()，图片加载器写入的缓存文件
 * (目录 + 缓存键 + ".0") 才能被大图浏览找到。
 */
public class FileStorage {

    private static String sRootName;

    /**
     * 记下应用存储根目录的名字，例如 "health"；目录本身由应用的 FileUtils 给出
     */
    public static void init(String rootName) {
        sRootName = rootName;
    }

    /**
     * 以分隔符结尾
     */
    public static String getImageCacheDir() {
        return com.evrovan.health.utils.FileUtils.getImageCacheDir();
    }

    /**
     * 读完整个流，不关闭流
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        // The whole stream is buffered in memory, so a large stream costs its full size in heap.
        return IOUtils.toByteArray(in);
    }
}
