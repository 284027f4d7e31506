// Stand-in for the AVOS Cloud IM SDK (com.avos.avospush), which no registry serves: remembers the ids of received messages under a name, so a message delivered twice is passed on once.
package com.avos.avospush.session;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MessageDeduplicator {
    private static final Map<String, Set<String>> SEEN = new HashMap<String, Set<String>>();
    private final String name;

    public MessageDeduplicator(String name) {
        this.name = name;
    }

    /** Returns false for an id already seen. */
    public boolean add(String messageId) {
        synchronized (SEEN) {
            Set<String> seen = SEEN.get(name);
            if (seen == null) {
                seen = new HashSet<String>();
                SEEN.put(name, seen);
            }
            return seen.add(messageId);
        }
    }
}
