/*
 * WeChat platform that sends to the chat session scene under the name "wechat", the name used by
 * login and WeiXinPlatformHelper.
 */
package com.evrovan.health.share.core;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * 微信分享对象生成
 */
public class WeixinPlatform extends AbsWeixinPlatform {

    public WeixinPlatform(Context context) {
        super(context);
    }

    @Override
    protected int getScene() {
        return SendMessageToWX.Req.WXSceneSession;
    }

    @Override
    public String getName() {
        return "wechat";
    }

}
