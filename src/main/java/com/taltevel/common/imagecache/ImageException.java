package com.taltevel.common.imagecache;

/**
 * 图片加载失败的原因
 */
public enum ImageException {
    /** 下载失败：网络错误或服务器没有给出图片 */
    NetworkError,
    /** 数据不是能解码的图片 */
    DecodeError
}
