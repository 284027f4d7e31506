// Stand-in for the AVOS Cloud IM SDK (com.avos.avospush), which no registry serves: a session command (open, close, add, remove, query) with the peers it is about.
package com.avos.avospush.session;

import com.avos.avoscloud.Signature;

import java.util.List;
import java.util.Map;

public class SessionControlPacket extends CommandPacket {
    private String op;
    private List<String> sessionPeerIds;
    private Signature signature;
    private int requestId;

    private SessionControlPacket() {
        super("session");
    }

    public static SessionControlPacket genSessionCommand(String selfId, List<String> peerIds, String op,
                                                         Signature signature) {
        return genSessionCommand(selfId, peerIds, op, signature, 0);
    }

    public static SessionControlPacket genSessionCommand(String selfId, List<String> peerIds, String op,
                                                         Signature signature, int requestId) {
        SessionControlPacket packet = new SessionControlPacket();
        packet.setPeerId(selfId);
        packet.op = op;
        packet.sessionPeerIds = peerIds;
        packet.signature = signature;
        packet.requestId = requestId;
        return packet;
    }

    public String getOp() {
        return op;
    }

    public List<String> getSessionPeerIds() {
        return sessionPeerIds;
    }

    @Override
    protected void putBody(Map<String, Object> body) {
        body.put("op", op);
        if (sessionPeerIds != null) {
            body.put("sessionPeerIds", sessionPeerIds);
        }
        if (requestId != 0) {
            body.put("i", requestId);
        }
        putSignature(body, signature);
    }
}
