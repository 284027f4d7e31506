// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: the app's signer of session and group operations.
package com.avos.avoscloud;

import java.util.List;

public interface SignatureFactory {

    Signature createSignature(String peerId, List<String> watchIds);

    Signature createGroupSignature(String groupId, String peerId, List<String> targetPeerIds, String action);
}
