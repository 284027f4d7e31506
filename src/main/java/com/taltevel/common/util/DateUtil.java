/*
 * Day and year values of timestamps in the device's default time zone.
 */
package com.taltevel.common.util;

import java.util.Calendar;
import java.util.TimeZone;

public class DateUtil {

    /**
     * 本地时区的公历年份
     */
    public static long getYear(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 本地时区下从 1970-01-01 起的天数，同一天的两个时刻结果相同，后一天比前一天大 1
     */
    public static long getDay(long timeMillis) {
        // Adding the zone offset before dividing puts day boundaries at local midnight, and
        // floorDiv keeps negative times on the earlier day.
        long local = timeMillis + TimeZone.getDefault().getOffset(timeMillis);
        return Math.floorDiv(local, 24L * 60 * 60 * 1000);
    }
}
