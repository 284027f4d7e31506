/*
 * Carries an ImageException reason with its cause; the message is the reason's name, or "null" if
 * there is none.
 */
package com.taltevel.common.imagecache;

/**
 * processBitmap 加载失败时抛出，error 交给 LoadCallback.onFailed
 */
public class ImageLoadException extends Exception {

    public final ImageException error;

    public ImageLoadException(ImageException error, Throwable cause) {
        super(String.valueOf(error), cause);
        this.error = error;
    }
}
