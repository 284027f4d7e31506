/*
 * WeChat platform that posts to the Timeline scene under the name "moments", the name
 * WeiXinPlatformHelper looks up; shouldSpecially is switched on for it.
 */
package com.evrovan.health.share.core;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * 朋友圈分享对象生成
 */
public class WeixinFriendPlatform extends AbsWeixinPlatform {

    public WeixinFriendPlatform(Context context) {
        super(context);
    }

    @Override
    protected boolean shouldSpecially() {
        return true;
    }

    @Override
    protected int getScene() {
        return SendMessageToWX.Req.WXSceneTimeline;
    }

    @Override
    public String getName() {
        return "moments";
    }

}
