/*
 * Static entry points that pass app start-up, lifecycle, page and custom-event reporting on to the
 * b_2 and a_2 classes, so callers never call those classes directly. init needs a context and
 * makes the set-up calls once. Lifecycle and page calls silently ignore null input. Event calls
 * supply the application instance themselves, so callers pass no context.
 */
package com.evrovan.health.base;

import android.content.Context;

import com.evrovan.health.app.DeviceIdentity;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.utils.SogouLog;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {

    public static void init(Context context) {
        // A null context skips every set-up call, and the other methods still forward their calls
        // afterwards.
        if (context == null) return;
        com.b.a.b_2.c(false);
        com.b.a.b_2.b(false);
        com.b.a.b_2.a(true);
        com.b.a.b_2.c(context);
        com.b.a.a_2.a(DeviceIdentity.getChannel());
        com.b.a.a_2.a(context, "");
    }

    public static void onResume(Context context) {
        if (context == null) return;
        com.b.a.b_2.b(context);
    }

    public static void onPause(Context context) {
        if (context == null) return;
        com.b.a.b_2.a(context);
    }

    public static void onPageStart(String pageName) {
        // A null page name is dropped before logging or forwarding.
        if (pageName == null) return;
        SogouLog.debugWithTag("MobclickAgent", "onPageStart : " + pageName);
        com.b.a.b_2.a(pageName);
    }

    public static void onPageEnd(String pageName) {
        if (pageName == null) return;
        SogouLog.debugWithTag("MobclickAgent", "onPageEnd : " + pageName);
        com.b.a.b_2.b(pageName);
    }

    public static void onEvent(String eventId) {
        // Uses the application singleton as the context, so this can be called from code that
        // holds no Context.
        com.b.a.b_2.a(HealthApplication.getInstance(), eventId);
    }

    public static void onEventWithParams(String eventId, Map<String, String> params) {
        com.b.a.b_2.a(HealthApplication.getInstance(), eventId, params);
    }

    public static void onEventWithValue(String eventId, String key, String value) {
        // Wraps a single key/value pair in a new map so that single-parameter events reuse the map
        // overload.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        onEventWithParams(eventId, map);
    }

    /**
     * @param duration 毫秒, 以秒上报
     */
    public static void onEventWithDuration(String eventId, HashMap<String, String> params, long duration) {
        // Milliseconds become whole seconds by integer division, so 2500 ms reports 2 and 999 ms
        // reports 0; a quotient beyond the int range makes Integer.valueOf throw
        // NumberFormatException.
        int du = Integer.valueOf(String.valueOf(duration / 1000));
        com.b.a.b_2.a(HealthApplication.getInstance(), eventId, params, du);
    }
}
