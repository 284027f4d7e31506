package com.taltevel.common.imagecache;

/**
 * 占位图提供者，请求里只记下它
 */
public interface PlaceholderProvider {
}
