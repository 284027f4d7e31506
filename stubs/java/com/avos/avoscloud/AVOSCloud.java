// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: the SDK's global settings: the app's context and id, and whether to log.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    public static Context applicationContext;
    public static String applicationId;
    public static volatile boolean debugLog;
    public static volatile boolean internalDebugLog;

    public static boolean isDebugLogEnabled() {
        return debugLog;
    }

    public static boolean showInternalDebugLog() {
        return internalDebugLog;
    }
}
