// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: the messages and requests waiting for the server's answer, in order, each taken out by its id when the answer
// comes. Kept in memory under the queue's name.
package com.avos.avoscloud;

import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageQueue<T extends MessageQueue.Keyed> {

    /** An entry of a queue, found by its id. */
    public interface Keyed {
        String queueKey();
    }

    public static class QueuedMessage implements Keyed {
        public String msg;
        public List<String> peerIds;
        public String groupId;
        public String id;

        @Override
        public String queueKey() {
            return id;
        }
    }

    private final String name;
    private final Class<T> type;
    private final LinkedHashMap<String, T> entries = new LinkedHashMap<String, T>();

    public MessageQueue(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public synchronized boolean offer(T entry) {
        entries.put(entry.queueKey(), entry);
        return true;
    }

    public synchronized T poll() {
        Iterator<Map.Entry<String, T>> it = entries.entrySet().iterator();
        if (!it.hasNext()) {
            return null;
        }
        T first = it.next().getValue();
        it.remove();
        return first;
    }

    /** Takes out the entry with the id. */
    public synchronized T get(String key) {
        return entries.remove(key);
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    public synchronized void clear() {
        entries.clear();
    }
}
