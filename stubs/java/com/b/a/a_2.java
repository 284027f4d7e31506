// Stand-in for the analytics SDK (obfuscated package com.b.a), which no registry serves: its settings, the channel
// and the app key the events are reported under.
package com.b.a;

import android.content.Context;

public class a_2 {
    static volatile String channel;
    static volatile String appKey;

    /** Sets the channel. */
    public static void a(String channel) {
        a_2.channel = channel;
    }

    /** Sets the app key. */
    public static void a(Context context, String appKey) {
        a_2.appKey = appKey;
    }
}
