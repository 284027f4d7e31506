/*
 * Formats millisecond timestamps as date or date-and-time text in the default time zone.
 */
package com.taltevel.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * 毫秒时间戳，例如 "2017-07-14 10:40"
     */
    public static String formatTime(long timeMillis) {
        // A new SimpleDateFormat is made per call because an instance is not safe to share between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(timeMillis));
    }

    /**
     * 毫秒时间戳，例如 "2017-07-14"
     */
    public static String formatDate(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(timeMillis));
    }
}
