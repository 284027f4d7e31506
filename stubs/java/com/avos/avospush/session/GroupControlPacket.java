// Stand-in for the AVOS Cloud IM SDK (com.avos.avospush), which no registry serves: a group command (join, invite, kick, leave) with the peers it is about; kept by its id until answered.
package com.avos.avospush.session;

import com.avos.avoscloud.MessageQueue;
import com.avos.avoscloud.Signature;

import java.util.List;
import java.util.Map;

public class GroupControlPacket extends CommandPacket implements MessageQueue.Keyed {
    private String groupId;
    private List<String> peerIds;
    private String operation;
    private Signature signature;
    private String id;

    private GroupControlPacket() {
        super("room");
    }

    public static GroupControlPacket genGroupCommand(String selfId, String groupId, List<String> peerIds,
                                                     String operation, Signature signature, String id) {
        GroupControlPacket packet = new GroupControlPacket();
        packet.setPeerId(selfId);
        packet.groupId = groupId;
        packet.peerIds = peerIds;
        packet.operation = operation;
        packet.signature = signature;
        packet.id = id;
        return packet;
    }

    public List<String> getPeerIds() {
        return peerIds;
    }

    public String getOperation() {
        return operation;
    }

    @Override
    public String queueKey() {
        return id;
    }

    @Override
    protected void putBody(Map<String, Object> body) {
        body.put("op", operation);
        body.put("roomId", groupId);
        body.put("roomPeerIds", peerIds);
        body.put("i", id);
        putSignature(body, signature);
    }
}
