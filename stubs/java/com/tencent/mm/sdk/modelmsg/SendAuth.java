// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves: WeChat sign-in. The answer carries
// an authorization code that the app exchanges for a token over HTTPS, and echoes the request's state.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
