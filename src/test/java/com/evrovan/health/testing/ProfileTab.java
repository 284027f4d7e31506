package com.evrovan.health.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.BaseFragment;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.fragment.ProfileFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The way to the profile tab as a user goes: the launcher, Main, then the fourth tab. */
public final class ProfileTab {
    private ProfileTab() {
    }

    /** Launches the app (no introduction) and selects the profile tab; returns Main. */
    public static MainActivity open() {
        forgetSharePlatforms();
        AppPrefs.getInstance().putBoolean("flag_need_show_introduce_page", false);
        Launcher.launch();
        MainActivity main = (MainActivity) Launcher.followStarted();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tablayout)).getChildAt(0);
        tabs.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static ProfileFragment fragment(MainActivity main) {
        for (Fragment fragment : BaseFragment.getFragments(main.getSupportFragmentManager())) {
            if (fragment instanceof ProfileFragment) {
                return (ProfileFragment) fragment;
            }
        }
        throw new AssertionError("no ProfileFragment");
    }

    /** Taps a row of the profile tab. */
    public static void tap(MainActivity main, int id) {
        fragment(main).getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a row of the profile tab and returns the screen it starts. */
    public static Activity openRow(MainActivity main, int id) {
        Launcher.nextStarted();
        tap(main, id);
        return Launcher.followStarted();
    }

    /** Puts an app on the phone (the share and sign-in stand-ins look for their client this way). */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Presses the confirm button of the alert dialog showing last. */
    public static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ok = dialog.findViewById(R.id.btn_base_dlg_common_confirm);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row with this text in the dialog showing last (e.g. a long-press menu). */
    public static void chooseInLatestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View row = findText(dialog.getWindow().getDecorView(), text);
        if (row == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog");
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap on a list row. */
    public static void tapRow(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press on a list row, as ListView reports it to its listener. */
    public static void longPressRow(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The share platforms (and the sign-in manager's) are made once per process with the
     * Application of that time; a new test has a new Application, so they are made again.
     */
    private static void forgetSharePlatforms() {
        try {
            Class<?> sdk = com.evrovan.health.share.core.ShareSDK.class;
            for (String name : new String[]{"sIsInit", "sSortedPlatforms", "sPlatformMap"}) {
                java.lang.reflect.Field f = sdk.getDeclaredField(name);
                f.setAccessible(true);
                if (name.equals("sIsInit")) {
                    f.setBoolean(null, false);
                } else if (name.equals("sPlatformMap")) {
                    ((java.util.Map<?, ?>) f.get(null)).clear();
                } else {
                    f.set(null, null);
                }
            }
            java.lang.reflect.Field platform = com.evrovan.health.share.core.WeiXinLoginManager.class.getDeclaredField("mPlatform");
            platform.setAccessible(true);
            platform.set(com.evrovan.health.share.core.WeiXinLoginManager.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An article as the feed hands it to the lists. */
    public static NewsEntity article(int id, String title) {
        try {
            return NewsEntity.FACTORY.parseNews(new org.json.JSONObject().put("title", title).put("type", 0)
                    .put("link", "http://mp.example/s?id=" + id));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
