package com.evrovan.health.utils;

import android.content.Context;

import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.base.LogUploader;

/**
 * Stats lines of the uploaded log. They go under event "0" with a label "type#value": 1 HTTP
 * result, 2 web page load, 3 cold start time (written by their callers), 4 first activation,
 * 5 start of the home session.
 */
public class StatsHelper {
    private static final String PREF_ACTIVATED = "stats_activated";

    public static String concatWithHash(String type, String value) {
        return type + "#" + value;
    }

    /** Logs the activation the first time it is called after installing. */
    public static void activateOnce(Context context) {
        if (!AppPrefs.getInstance().getBoolean(PREF_ACTIVATED, false)) {
            LogUploader.logEvent(context, "0", concatWithHash("4", String.valueOf(System.currentTimeMillis())));
            AppPrefs.getInstance().putBoolean(PREF_ACTIVATED, true);
        }
    }

    public static void reportHomeLogin() {
        LogUploader.logEvent(HealthApplication.getInstance(), "0", concatWithHash("5", String.valueOf(System.currentTimeMillis())));
    }
}
