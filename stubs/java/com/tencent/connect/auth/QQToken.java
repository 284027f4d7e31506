// Stand-in for the QQ open SDK (com.tencent.connect), which no registry serves: the app's identity towards QQ.
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;

    QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
