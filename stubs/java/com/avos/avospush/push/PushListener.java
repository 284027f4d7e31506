// Stand-in for the AVOS Cloud IM SDK (com.avos.avospush), which no registry serves: the receiver of what the IM connection brings (socket state and the server's commands).
package com.avos.avospush.push;

import java.util.HashMap;

public interface PushListener {

    void onWebSocketOpen();

    void onWebSocketClose();

    void onPresenceCommand(HashMap<String, Object> data);

    void onDirectCommand(HashMap<String, Object> data);

    void onSessionCommand(HashMap<String, Object> data);

    void onLegacyCommand(HashMap<String, Object> data);

    void onAckCommand(HashMap<String, Object> data);

    void onConnectionReady(boolean isReconnect);

    void onGroupCommand(HashMap<String, Object> data);

    void onIdle();

    void onReceiptCommand(HashMap<String, Object> data);
}
