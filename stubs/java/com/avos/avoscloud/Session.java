// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: a chat session of one peer.
package com.avos.avoscloud;

import java.util.List;

public interface Session {

    List<String> getAllPeers();

    String getSelfPeerId();
}
