/*
 * Returns whichever of the "wechat" and "moments" platforms shared more recently, with equal times
 * favouring moments; WeixinHandlerActivity uses it to route client replies.
 */
package com.evrovan.health.share.core;

public class WeiXinPlatformHelper {

    public static AbsWeixinPlatform getLastSharePlatform() {
        AbsWeixinPlatform platform = (AbsWeixinPlatform) ShareSDK.getPlatform("wechat");
        AbsWeixinPlatform moments = (AbsWeixinPlatform) ShareSDK.getPlatform("moments");
        long wechatlongTime = platform.getLastShareTime();
        long momentsLongTime = moments.getLastShareTime();
        if (wechatlongTime <= momentsLongTime) {
            return moments;
        } else {
            return platform;
        }
    }


}
