/*
 * Thin overloads over Toast.makeText that choose the duration and where the Context comes from.
 * Every path ends in one of the two show methods that take a duration.
 */
package com.taltevel.common.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * show、showText、showRes、showShort 为短提示，showLong 为长提示。
 * 传入 Fragment 时用它所在的 Activity，Fragment 已离开 Activity 时不提示。
 */
public class ToastUtils {

    public static void show(Context context, CharSequence text, int duration) {
        // This must be called on a thread with a Looper, normally the main thread, as Toast
        // requires.
        Toast.makeText(context, text, duration).show();
    }

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    public static void show(Fragment fragment, int resId) {
        // Routes through showToast, which skips the toast when the fragment has no Activity.
        showToast(fragment, resId);
    }

    public static void showText(Context context, String text) {
        show(context, text);
    }

    public static void showRes(Context context, int resId) {
        show(context, resId);
    }

    public static void showShort(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * LENGTH_LONG and LENGTH_SHORT are durations chosen by the system, not milliseconds.
     */
    public static void showLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void showLong(Context context, int resId) {
        show(context, resId, Toast.LENGTH_LONG);
    }

    public static void showToast(Activity activity, int resId) {
        show(activity, resId);
    }

    public static void showToast(Activity activity, String text) {
        show(activity, text);
    }

    public static void showToast(Fragment fragment, int resId) {
        // getActivity is null before attach and after detach, for example when a callback arrives
        // after the fragment was removed.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            show(activity, resId);
        }
    }

    public static void showToast(Fragment fragment, String text) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            show(activity, text);
        }
    }
}
