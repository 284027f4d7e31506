package com.taltevel.common.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.taltevel.common.util.HashUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The image cache. Decoded drawables live in a memory LRU, under the request's cache key and under
 * the bare source. The downloaded bytes live on disk as &lt;dir&gt;&lt;getCacheKey(url)&gt;.0, the
 * file other parts of the app open directly; ImageCacheManager writes it as it downloads.
 */
public class CacheKeyUtil {

    private static final String FILE_SUFFIX = ".0";

    public static class Config {
        final File diskCacheDir;
        /** bytes of bitmap memory */
        int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        /** bytes on disk; the oldest files go first beyond it */
        long diskCacheSize = 50L * 1024 * 1024;

        public Config(String diskCacheDir) {
            this.diskCacheDir = new File(diskCacheDir);
        }
    }

    private final Config config;
    private final LruCache<String, BitmapDrawable> memoryCache;

    private CacheKeyUtil(Config config) {
        this.config = config;
        memoryCache = new LruCache<String, BitmapDrawable>(config.memCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    public static CacheKeyUtil create(Config config) {
        return new CacheKeyUtil(config);
    }

    /**
     * The disk cache key of a URL: lower-case hex MD5. The file is this key plus ".0".
     */
    public static String getCacheKey(String url) {
        return HashUtils.md5(url);
    }

    File getDiskFile(String url) {
        return new File(config.diskCacheDir, getCacheKey(url) + FILE_SUFFIX);
    }

    File getDiskDir() {
        return config.diskCacheDir;
    }

    public BitmapDrawable getCachedDrawable(String cacheKey) {
        return memoryCache.get(cacheKey);
    }

    /**
     * The bitmap of a source, from memory or else decoded from its disk file; null when neither
     * has it.
     */
    public Bitmap getCachedBitmap(String url) {
        BitmapDrawable drawable = memoryCache.get(url);
        if (drawable != null) {
            return drawable.getBitmap();
        }
        File file = getDiskFile(url);
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        try {
            return decodeFile(file, null);
        } catch (IOException e) {
            return null;
        }
    }

    static Bitmap decodeFile(File file, BitmapFactory.Options options) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    public void putDrawable(String cacheKey, BitmapDrawable drawable) {
        memoryCache.put(cacheKey, drawable);
    }

    public void putBitmap(String url, BitmapDrawable drawable) {
        memoryCache.put(url, drawable);
    }

    public void init() {
        config.diskCacheDir.mkdirs();
        flush();
    }

    /**
     * Keeps the disk within its size, deleting the least recently used files first.
     */
    public void flush() {
        File[] files = config.diskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= config.diskCacheSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (total <= config.diskCacheSize) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                total -= length;
            }
        }
    }

    /**
     * Empties memory and deletes every file on disk.
     */
    public void clear() {
        memoryCache.evictAll();
        File[] files = config.diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void close() {
        flush();
        memoryCache.evictAll();
    }
}
