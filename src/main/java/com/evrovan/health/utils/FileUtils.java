package com.evrovan.health.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrovan.health.app.HealthApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 该类便于管理文件操作。
 * The app's folders and small file helpers. Every folder lies under the app's own storage (the
 * external app folder, or the internal one when there is no external storage), is created on
 * first use, and is returned as a path ending in a separator.
 */
public class FileUtils {

    /** 应用根目录 */
    public static String getAppDir() {
        Context context = HealthApplication.getInstance();
        File dir = context.getExternalFilesDir(null);
        return ensureDir(dir != null ? dir : context.getFilesDir());
    }

    /** 缓存目录，设置页“清除缓存”会整个删除 */
    public static String getCacheDir() {
        Context context = HealthApplication.getInstance();
        File dir = context.getExternalCacheDir();
        return ensureDir(dir != null ? dir : context.getCacheDir());
    }

    /** 图片缓存目录，在缓存目录之下 */
    public static String getImageCacheDir() {
        return ensureDir(new File(getCacheDir(), "image"));
    }

    /** 保存的图片 */
    public static String getImageDir() {
        return ensureDir(new File(getAppDir(), "image"));
    }

    /** 下载的安装包 */
    public static String getDownloadDir() {
        return ensureDir(new File(getAppDir(), "download"));
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Deletes the folder with everything in it. */
    public static boolean deleteDirectory(String path) {
        return org.apache.commons.io.FileUtils.deleteQuietly(new File(path));
    }

    /**
     * Downloads and decodes the image at url on the calling thread; null when it cannot be read.
     */
    public static Bitmap loadBitmap(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 判断是否存在文件
     * @param filename : 相对路径
     * @return
     */
    public static boolean fileExists(Context context, String filename) {
        try {
            // fileList() lists only plain names in the app's files directory, so a filename that
            // contains a path separator never matches.
            String[] filelis = context.fileList();
            if (filelis != null) {
                for (int i = 0; i < filelis.length; i++) {
                    if (filelis[i].equals(filename)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 获取一个文件的大小
    /**
     * @param relaPath
     *            相对路径
     * @return
     */
    public static long getFileSize(Context context, String relaPath) {
        if (fileExists(context, relaPath)) {
            return new File(context.getFilesDir().getAbsolutePath() + "/" + relaPath).length();
        }
        // -1 means "not found", which keeps it apart from an existing empty file of length 0.
        return -1;
    }

    private static String ensureDir(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
