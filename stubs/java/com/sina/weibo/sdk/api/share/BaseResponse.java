// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves: the Weibo client's answer to a share
// request. errCode 0 = shared, 1 = cancelled by the user, 2 = failed (errMsg says why).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
}
