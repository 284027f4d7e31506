// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: keeps message bodies under a storage key and a message id for the receivers of notifications.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

public class MessageStorage {
    private static final MessageStorage INSTANCE = new MessageStorage();
    private final Map<String, Map<String, String>> stores = new HashMap<String, Map<String, String>>();

    public static MessageStorage getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String key, String messageId, String json) {
        Map<String, String> store = stores.get(key);
        if (store == null) {
            store = new HashMap<String, String>();
            stores.put(key, store);
        }
        store.put(messageId, json);
    }
}
