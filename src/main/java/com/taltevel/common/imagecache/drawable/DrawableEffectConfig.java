package com.taltevel.common.imagecache.drawable;

/**
 * 图片效果的设置
 */
public interface DrawableEffectConfig {

    void setEnabled(boolean enabled);

    /**
     * 以中心放大 (1 + scale) 倍，超出边界的部分裁掉
     */
    void setScale(float scale);

    /**
     * 在图片上覆盖一层颜色，alpha 为 0..1
     */
    void setColor(int color, float alpha);
}
