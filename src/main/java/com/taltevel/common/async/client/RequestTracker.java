package com.taltevel.common.async.client;

import android.content.Context;

import com.taltevel.common.async.http.RequestHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the unfinished requests of each Context, so a screen's requests can be cancelled when it
 * goes. Finished requests are dropped whenever a new one is tracked, so a finished handler does
 * not keep its screen alive.
 */
public class RequestTracker {

    private static final Map<Context, List<RequestHandle>> REQUESTS = new WeakHashMap<Context, List<RequestHandle>>();

    public static void track(Context context, RequestHandle handle) {
        synchronized (REQUESTS) {
            Iterator<List<RequestHandle>> lists = REQUESTS.values().iterator();
            while (lists.hasNext()) {
                List<RequestHandle> list = lists.next();
                Iterator<RequestHandle> handles = list.iterator();
                while (handles.hasNext()) {
                    if (handles.next().isFinished()) {
                        handles.remove();
                    }
                }
                if (list.isEmpty()) {
                    lists.remove();
                }
            }
            List<RequestHandle> list = REQUESTS.get(context);
            if (list == null) {
                list = new ArrayList<RequestHandle>();
                REQUESTS.put(context, list);
            }
            list.add(handle);
        }
    }

    /**
     * Cancels every tracked request of the context and forgets them.
     */
    public static void cancel(Context context, boolean mayInterruptIfRunning) {
        List<RequestHandle> list;
        synchronized (REQUESTS) {
            list = REQUESTS.remove(context);
        }
        if (list != null) {
            for (RequestHandle handle : list) {
                handle.cancel(mayInterruptIfRunning);
            }
        }
    }

}
