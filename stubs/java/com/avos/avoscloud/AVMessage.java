// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: a chat message with its sender, receivers and times.
package com.avos.avoscloud;

import java.util.Collections;
import java.util.List;

public class AVMessage {
    private String message;
    private List<String> toPeerIds;
    private boolean isTransient;
    private String fromPeerId;
    private long timestamp;
    private long receiptTimestamp;
    public boolean requestReceipt;

    public AVMessage(String message) {
        this(message, Collections.<String>emptyList(), false);
    }

    public AVMessage(String message, boolean isTransient) {
        this(message, Collections.<String>emptyList(), isTransient);
    }

    public AVMessage(String message, List<String> toPeerIds, boolean isTransient) {
        this.message = message;
        this.toPeerIds = toPeerIds;
        this.isTransient = isTransient;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getToPeerIds() {
        return toPeerIds;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public String getFromPeerId() {
        return fromPeerId;
    }

    public void setFromPeerId(String fromPeerId) {
        this.fromPeerId = fromPeerId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getReceiptTimestamp() {
        return receiptTimestamp;
    }

    public void setReceiptTimestamp(long receiptTimestamp) {
        this.receiptTimestamp = receiptTimestamp;
    }
}
