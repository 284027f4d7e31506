/*
 * Converts between dp, px and sp using the display metrics of the context passed to init, or the
 * system's metrics when init has not run. It also gives the screen width and the device model.
 */
package com.taltevel.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * dip2px、dp2px、dipToPx 和 dpToPx 是同一个换算：dp 乘以屏幕密度后四舍五入。
 */
public class DensityUtils {

    private static Context sContext;

    public static void init(Context context) {
        // Keeping the application context means the static field does not hold on to an Activity.
        sContext = context.getApplicationContext();
    }

    /**
     * init 之前 (例如类的静态字段初始化) 使用系统的显示参数
     */
    private static DisplayMetrics getMetrics() {
        return sContext != null ? sContext.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
    }

    public static float getDensity() {
        return getMetrics().density;
    }

    public static int dp2px(float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: 10 dp at
        // density 2.75 is 27.5 + 0.5, which gives 28 px.
        return (int) (dp * getDensity() + 0.5f);
    }

    public static int dip2px(float dp) {
        return dp2px(dp);
    }

    public static int dipToPx(int dp) {
        return dp2px(dp);
    }

    public static int dpToPx(float dp) {
        return dp2px(dp);
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(int px) {
        return (int) (px / getDensity() + 0.5f);
    }

    public static int px2sp(int px) {
        return (int) (px / getMetrics().scaledDensity + 0.5f);
    }

    /**
     * 屏幕宽度，单位 px
     */
    public static float getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
