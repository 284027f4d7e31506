/*
 * Null-safe string emptiness helpers built on TextUtils.isEmpty, which treats null and zero length
 * alike.
 */
package com.taltevel.common.util;

import android.text.TextUtils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * str 为 null 或 "" 时返回 defaultStr
     */
    public static String defaultIfEmpty(String str, String defaultStr) {
        return TextUtils.isEmpty(str) ? defaultStr : str;
    }
}
