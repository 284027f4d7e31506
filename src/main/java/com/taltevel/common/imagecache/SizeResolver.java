/*
 * Chooses the decode size for each side: a positive request value wins, otherwise the target's
 * size is used. For example, width 0 with a target width of 300 gives 300.
 */
package com.taltevel.common.imagecache;

import com.taltevel.common.imagecache.target.ImageTarget;

public class SizeResolver {

    public static int resolveWidth(ImageTarget target, ImageRequest request) {
        return request.width > 0 ? request.width : target.getWidth2();
    }

    public static int resolveHeight(ImageTarget target, ImageRequest request) {
        return request.height > 0 ? request.height : target.getHeight2();
    }
}
