/*
 * An ImageView subclass that adds no behavior; it only provides the code and XML-inflation
 * constructors, each passing straight to ImageView.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 列表里显示缓存图片的 ImageView
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
