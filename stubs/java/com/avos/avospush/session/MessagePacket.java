// Stand-in for the AVOS Cloud IM SDK (com.avos.avospush), which no registry serves: a chat message to peers or to a group room.
package com.avos.avospush.session;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class MessagePacket extends CommandPacket {
    private String content;
    private boolean isTransient;
    private Set<String> peerIds;
    private String messageId;
    private boolean requestReceipt;
    private String roomId;

    public MessagePacket() {
        super("direct");
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    public void setPeerIds(Set<String> peerIds) {
        this.peerIds = peerIds;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setRequestReceipt(boolean requestReceipt) {
        this.requestReceipt = requestReceipt;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    protected void putBody(Map<String, Object> body) {
        body.put("msg", content);
        body.put("transient", isTransient);
        if (peerIds != null) {
            body.put("toPeerIds", new ArrayList<String>(peerIds));
        }
        body.put("id", messageId);
        body.put("r", requestReceipt);
        if (roomId != null) {
            body.put("roomId", roomId);
        }
    }
}
