// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: its debug log.
package com.avos.avoscloud;

import android.util.Log;

import java.util.Map;

public class LogUtil {

    public static class Debug {

        public static void log(Map<String, Object> data) {
            Log.d("AVOS", String.valueOf(data));
        }
    }
}
