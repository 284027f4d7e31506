/*
 * Integer view-type codes for the reading list, from -1 for group rows up to 4 for cards, plus two
 * range checks.
 */
package com.evrovan.health.read.adapter;

public class ItemTypes {

    /**
     * True for -1 through 4.
     */
    public static boolean isKnownType(int type) {
        return type <= VIEW_TYPE_CARD && type >= VIEW_TYPE_GROUP;
    }

    /**
     * Anything other than group or card counts as normal, even out-of-range values such as 7.
     */
    public static boolean isNormalType(int type) {
        return type != VIEW_TYPE_GROUP && type != VIEW_TYPE_CARD;
    }

    public static final int VIEW_TYPE_GROUP = -1;  // 分割的类型

    public static final int VIEW_TYPE_NORMAL_TXT = 0;  // 纯文本

    public static final int VIEW_TYPE_NORMAL_1PICTURE = 1;  // 一幅图片

    public static final int VIEW_TYPE_NORMAL_2_3PICTURE = 2;  // 1~3 张图

    public static final int VIEW_TYPE_NORMAL_BIG_PICTURE = 3;  // 一张大图 + 标题 + 摘要

    public static final int VIEW_TYPE_CARD = 4; // 卡片类型
}
