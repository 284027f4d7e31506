// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: a signature the app's signature factory computes for a session or group operation, with the peer ids it signs.
package com.avos.avoscloud;

import java.util.List;

public class Signature {
    private List<String> signedPeerIds;
    private String signature;
    private long timestamp;
    private String nonce;

    public Signature(List<String> signedPeerIds, String signature, long timestamp, String nonce) {
        this.signedPeerIds = signedPeerIds;
        this.signature = signature;
        this.timestamp = timestamp;
        this.nonce = nonce;
    }

    public List<String> getSignedPeerIds() {
        return signedPeerIds;
    }

    public String getSignature() {
        return signature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getNonce() {
        return nonce;
    }
}
