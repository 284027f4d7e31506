package com.taltevel.common.zoomimagegroup;

/**
 * 大图浏览器里的一页（可缩放的图片视图）
 */
public interface ZoomPageView {
}
