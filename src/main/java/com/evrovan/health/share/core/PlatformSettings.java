/*
 * Holds one platform's fixed configuration (sort order, app key, secret and name) plus a mutable
 * UI object slot. ShareSDK keeps these by platform name, and Platform reads them through
 * getSettings.
 */
package com.evrovan.health.share.core;

@SuppressWarnings("unused")
public class PlatformSettings {
    /**
     * 平台在应用中显示的排序编号
     */
    private int sortId;
    /**
     * The WeChat, QQ and QZone platforms use this key to create their SDK instances.
     */
    private String appKey;
    private String appSecret;
    private String appName;
    /**
     * The only field that can change after construction.
     */
    private Object attachUIObject;

    public int getSortId() {
        return sortId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppName() {
        return appName;
    }

    public Object getAttachUIObject() {
        return attachUIObject;
    }

    public void setAttachUIObject(Object attachUIObject) {
        this.attachUIObject = attachUIObject;
    }

    public PlatformSettings(int sortId, String appKey, String appSecret, String appName) {
        super();
        this.sortId = sortId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.appName = appName;
    }

    @Override
    public String toString() {
        return "PlatformSettings [sortId=" + sortId + ", appKey=" + appKey
            + ", appSecret=" + appSecret + ", appName=" + appName + "]";
    }

}
