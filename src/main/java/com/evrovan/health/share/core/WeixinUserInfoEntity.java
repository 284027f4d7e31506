/*
 * Holds a WeChat user's openid, nickname and head image URL, which are set only by JSONCREATOR
 * from a JSON object.
 */
package com.evrovan.health.share.core;

import org.json.JSONObject;

/**
 * The WeChat user (the userinfo answer). It is also posted on EventBus after a login.
 */
public class WeixinUserInfoEntity {

    public static final Creator JSONCREATOR = new Creator();

    public static class Creator {
        public WeixinUserInfoEntity fromJson(JSONObject json) {
            WeixinUserInfoEntity user = new WeixinUserInfoEntity();
            // optString returns an empty string for a missing key, so the fields of an entity
            // built here are not null even when the answer lacks them.
            user.openid = json.optString("openid");
            user.nickname = json.optString("nickname");
            user.headimgurl = json.optString("headimgurl");
            return user;
        }
    }

    private String openid;
    private String nickname;
    private String headimgurl;

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
