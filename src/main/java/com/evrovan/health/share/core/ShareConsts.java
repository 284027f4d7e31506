/*
 * Holds the default share image URL, the same address the converters and ShareParamSelftConverter
 * write inline.
 */
package com.evrovan.health.share.core;

public class ShareConsts {
    public static final String DEFAULT_DALIAO_IMGURL = "http://wx.sastatic.sogoucdn.com/healthbook/icon/health_topic.jpg";
}
