/*
 * Single-match regex helpers that compile the pattern on every call and return null for null text.
 */
package com.taltevel.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    /**
     * 返回第一个匹配的第 1 组，没有匹配时返回 null
     */
    public static String getFirstGroup(String text, String regex) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * 把第一个匹配整体换成 replacement (按原文替换，不解释 $ 和 \)，没有匹配时原样返回
     */
    public static String replaceGroup(String text, String regex, String replacement) {
        if (text == null) {
            return null;
        }
        // quoteReplacement makes a replacement such as "$1" appear literally instead of acting as
        // a group reference.
        return Pattern.compile(regex).matcher(text).replaceFirst(Matcher.quoteReplacement(replacement));
    }
}
