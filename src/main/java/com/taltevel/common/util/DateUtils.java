/*
 * Truncates a timestamp to the start of its local day.
 */
package com.taltevel.common.util;

import java.util.Calendar;

public class DateUtils {

    /**
     * 本地时区当天 0 点的毫秒时间戳
     */
    public static long toDayStart(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // HOUR_OF_DAY is cleared rather than HOUR, so afternoon times also drop to 0 o'clock and
        // not to noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
