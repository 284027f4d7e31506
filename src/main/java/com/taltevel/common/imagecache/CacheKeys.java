/*
 * Builds memory-cache keys from the request's own key if set, else the source, then a newline and
 * the resolved width x height. A source at 200 by 100 gives "source\n200x100", so each decode size
 * is cached apart.
 */
package com.taltevel.common.imagecache;

import com.taltevel.common.imagecache.target.ImageTarget;

/**
 * 内存缓存的键：图片来源（或请求自带的 key）加上解码尺寸。尺寸不同的解码结果分开缓存。
 */
public class CacheKeys {

    /**
     * 只在主线程用，共用一个 StringBuilder
     */
    private static final StringBuilder MAIN_BUILDER = new StringBuilder();

    public static String build(String source, ImageTarget target, ImageRequest request) {
        // Reset first, because the shared builder still holds the last key.
        MAIN_BUILDER.setLength(0);
        return buildInto(source, target, request, MAIN_BUILDER);
    }

    public static String buildInto(String source, ImageTarget target, ImageRequest request, StringBuilder builder) {
        builder.append(request.key != null ? request.key : source)
                .append('\n')
                .append(SizeResolver.resolveWidth(target, request))
                .append('x')
                .append(SizeResolver.resolveHeight(target, request));
        return builder.toString();
    }
}
