// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: an operation refused while the connection is down.
package com.avos.avoscloud;

import java.util.List;

public class SessionPausedException extends RuntimeException {

    public enum Operation {
        SEND_MESSAGE, WATCH, UNWATCH, JOIN, QUIT, KICK, INVITE
    }

    private Operation operation;
    private List<String> peerIds;
    private String message;

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public void setPeerIds(List<String> peerIds) {
        this.peerIds = peerIds;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return "session is paused: " + operation + " " + peerIds + (message == null ? "" : " " + message);
    }
}
