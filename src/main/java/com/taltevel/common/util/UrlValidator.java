/*
 * Checks text against Android's built-in web URL pattern and rejects null and empty input.
 */
package com.taltevel.common.util;

import android.text.TextUtils;
import android.util.Patterns;

public class UrlValidator {

    /**
     * 整个字符串是一个网址才算有效，例如 http://a.example/x.html
     */
    public static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }
}
