// Stand-in for the AVOS Cloud IM SDK (com.avos.avospush), which no registry serves: the sent messages that wait for their delivery receipt.
package com.avos.avospush.session;

import java.util.HashMap;
import java.util.Map;

public class PendingReceiptCache {
    private static final Map<String, Object> PENDING = new HashMap<String, Object>();

    public static synchronized void put(String id, Object message) {
        PENDING.put(id, message);
    }

    /** Takes out the message waiting under the id. */
    public static synchronized Object get(String id) {
        return PENDING.remove(id);
    }
}
