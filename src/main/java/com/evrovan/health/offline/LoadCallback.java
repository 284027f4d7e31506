package com.evrovan.health.offline;

import com.evrovan.health.base.callback.FailedInfo;

/**
 * 下载回调
 *
 */
public interface LoadCallback {
    /**
     * 下载成功
     */
    void onSuccess(String result, String url);

    /**
     * 下载失败
     */
    void onError(FailedInfo error, String errorString, String url);
}
