package com.evrovan.health.offline;

import android.content.Context;

/**
 * 网页内容获取接口
 *
 */
public interface PageFetcher {
    /**
     * 根据url获取文章内容
     *
     * @param callback 下载回调
     */
    void fetch(Context context, String url, boolean remote, LoadCallback callback);
}
