/*
 * Where a loaded image came from: memory, the disk cache or the network.
 */
package com.taltevel.common.imagecache;

/**
 * 图片的来源
 */
public enum ImageSource {
    MemCache,
    DiskCache,
    Network
}
