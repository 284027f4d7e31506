/*
 * Non-instantiable holder of the platform name keys used across sharing, plus a mapping from each
 * key to the client app it belongs to.
 */
package com.evrovan.health.share.core;

import android.text.TextUtils;

public class PlatformType {
    private PlatformType(){}

    public static final String PLATFORM_WEIXIN = "wechat";//微信
    public static final String PLATFORM_WEIXIN_FRIEND = "moments";//朋友圈
    public static final String PLATFORM_QQ = "qq";//qq
    public static final String PLATFORM_QZONE = "qzone";//qzone
    public static final String PLATFORM_SINAWEIBO = "weibo";//新浪微博

    /**
     * 获取Device上安装的对应平台的APP Name
     * @return APP Name
     */
    public static String getPlatformAppName(String platform) {

        // Moments folds into wechat and qzone into qq, and weibo maps to itself; a null, empty or
        // unknown name gives an empty string.
        if (TextUtils.isEmpty(platform)) {
            return "";
        } else if (platform.equals(PlatformType.PLATFORM_WEIXIN) || platform.equals(PlatformType.PLATFORM_WEIXIN_FRIEND)) {
           return PlatformType.PLATFORM_WEIXIN;
        } else if (platform.equals(PlatformType.PLATFORM_QQ) || platform.equals(PlatformType.PLATFORM_QZONE)) {
           return PlatformType.PLATFORM_QQ;
        } else if (platform.equals(PlatformType.PLATFORM_SINAWEIBO)) {
           return PlatformType.PLATFORM_SINAWEIBO;
        } else {
          return "";
        }
     }
}
