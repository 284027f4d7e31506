// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: receives the answer to an online query (it arrives through the session's notifications).
package com.avos.avoscloud;

public interface PeerQueryCallback {
}
