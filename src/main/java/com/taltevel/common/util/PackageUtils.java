/*
 * Reads this app's version data and checks whether another package is installed, both through
 * PackageManager.getPackageInfo with no extra flags.
 */
package com.taltevel.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // 自己的包总是存在
            throw new IllegalStateException(e);
        }
    }

    /**
     * 本应用的 versionCode
     */
    public static int getVersionCode(Context context) {
        // versionCode is the integer used in upgrade comparisons, while versionName is the text
        // shown to users.
        return getPackageInfo(context).versionCode;
    }

    /**
     * 本应用的 versionName
     */
    public static String getVersion(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // A package that is found counts as installed; NameNotFoundException is the only sign
            // of absence used here.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
