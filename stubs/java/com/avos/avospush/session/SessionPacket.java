// Stand-in for the AVOS Cloud IM SDK (com.avos.avospush), which no registry serves: the receipt of a received message (its id as content).
package com.avos.avospush.session;

import java.util.Map;

public class SessionPacket extends CommandPacket {
    private String content;

    public SessionPacket() {
        super("ack");
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    protected void putBody(Map<String, Object> body) {
        body.put("ids", content);
    }
}
