// Stand-in for the AVOS Cloud IM SDK (com.avos.avospush), which no registry serves: a packet sent to the IM server; toPacketString gives its JSON.
package com.avos.avospush.session;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommandPacket {
    private final String cmd;
    private String appId;
    private String peerId;

    protected CommandPacket(String cmd) {
        this.cmd = cmd;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getCmd() {
        return cmd;
    }

    public String getPeerId() {
        return peerId;
    }

    /** The fields of the packet beyond cmd, appId and peerId. */
    protected abstract void putBody(Map<String, Object> body);

    public String toPacketString() {
        Map<String, Object> packet = new LinkedHashMap<String, Object>();
        packet.put("cmd", cmd);
        packet.put("appId", appId);
        packet.put("peerId", peerId);
        putBody(packet);
        return JSON.toJSONString(packet);
    }

    static void putSignature(Map<String, Object> body, com.avos.avoscloud.Signature signature) {
        if (signature != null) {
            body.put("s", signature.getSignature());
            body.put("t", signature.getTimestamp());
            body.put("n", signature.getNonce());
        }
    }
}
