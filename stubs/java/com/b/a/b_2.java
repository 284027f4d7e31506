// Stand-in for the analytics SDK (obfuscated package com.b.a), which no registry serves: the agent that records the
// app's events, page starts and ends, and screen resumes and pauses, in order, in memory (see recorded()).
package com.b.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b_2 {

    /** One recorded item: kind is event, page_start, page_end, resume or pause. */
    public static class Record {
        public final String kind;
        public final String name;
        public final Map<String, String> params;
        public final int duration;
        public final String channel;
        public final long time;

        Record(String kind, String name, Map<String, String> params, int duration) {
            this.kind = kind;
            this.name = name;
            this.params = params == null ? null : Collections.unmodifiableMap(new HashMap<String, String>(params));
            this.duration = duration;
            this.channel = a_2.channel;
            this.time = System.currentTimeMillis();
        }
    }

    private static final List<Record> RECORDS = new ArrayList<Record>();
    private static final boolean[] SWITCHES = new boolean[3];
    private static volatile Context appContext;

    private static void record(String kind, String name, Map<String, String> params, int duration) {
        synchronized (RECORDS) {
            RECORDS.add(new Record(kind, name, params, duration));
        }
    }

    /** What has been recorded so far. */
    public static List<Record> recorded() {
        synchronized (RECORDS) {
            return new ArrayList<Record>(RECORDS);
        }
    }

    /** The three switches the app sets at start. */
    public static void a(boolean on) {
        SWITCHES[0] = on;
    }

    public static void b(boolean on) {
        SWITCHES[1] = on;
    }

    public static void c(boolean on) {
        SWITCHES[2] = on;
    }

    /** Starts the agent for the app. */
    public static void c(Context context) {
        appContext = context.getApplicationContext();
    }

    /** A screen resumes. */
    public static void b(Context context) {
        record("resume", context.getClass().getName(), null, 0);
    }

    /** A screen pauses. */
    public static void a(Context context) {
        record("pause", context.getClass().getName(), null, 0);
    }

    public static void a(String pageName) {
        record("page_start", pageName, null, 0);
    }

    public static void b(String pageName) {
        record("page_end", pageName, null, 0);
    }

    public static void a(Context context, String eventId) {
        record("event", eventId, null, 0);
    }

    public static void a(Context context, String eventId, Map<String, String> params) {
        record("event", eventId, params, 0);
    }

    /** An event with its duration in seconds. */
    public static void a(Context context, String eventId, Map<String, String> params, int duration) {
        record("event", eventId, params, duration);
    }
}
