/*
 * Adds a home-screen launcher icon for the splash screen, guarded so it is attempted once.
 * installShortcut checks a feature flag. createAppShortcut then skips when SystemUtils.isMiui is
 * true and otherwise checks a stored boolean. addShortcut builds a launch intent and broadcasts an
 * install request to the launcher. Before broadcasting, isShortcutInstalled looks for a row with
 * the same title in the launcher's favorites provider; queryLauncherAuthority finds that
 * provider's authority by scanning installed packages for one guarded by the launcher's
 * read-settings permission.
 */
package com.evrovan.health.base;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.FeatureFlags;
import com.evrovan.health.app.SplashActivity;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.health.utils.SystemUtils;

import java.util.Iterator;
import java.util.List;

public class ShortcutManager {

	public static void installShortcut(Context mContext) {
		// Does nothing unless FeatureFlags.shortcutEnabled is true at the time of the call.
		if (FeatureFlags.shortcutEnabled) {
			createAppShortcut(mContext);
		}
	}

	private static void createAppShortcut(Context mContext) {
		SogouLog.debug("ShortcutManager -> createAppShortcut.");
		// Returns before the preference is written, so on such systems the flag stays false and
		// every later call checks again.
		if (SystemUtils.isMiui()) {
			SogouLog.debug("ShortcutManager -> createAppShortcut os is miui.");
			return;
		}

		// The "install.shortcut" preference defaults to false, so the first call after a fresh
		// install adds the shortcut.
		boolean isShortcutInstalled = AppPrefs.getInstance().getBoolean("install.shortcut", false);
		if (isShortcutInstalled) {
			// 只添加一次快捷方式
		} else {
			addShortcut(mContext, SplashActivity.class, R.string.app_name, R.drawable.applogo);
			// The flag is set as soon as addShortcut returns, whether or not the launcher accepted
			// the broadcast or the broadcast was skipped, so the shortcut is not attempted again.
			AppPrefs.getInstance().putBoolean("install.shortcut", true);
		}
	}

	/**
	 * 添加桌面快捷方式
	 * 
	 * @param mContext
	 *            上下文
	 * @param mClass
	 *            Launch主类
	 * @param mNameResId
	 *            快捷图片名称资源id
	 * @param mIconResId
	 *            快捷图片图标资源Id
	 */
	public static void addShortcut(Context mContext, Class mClass, int mNameResId,
			int mIconResId) {
		SogouLog.debug("ShortcutManager -> addShortcut mClass : " + mClass.getName());
		// 启动应用的Activity的名称
		Intent shortcutIntent = new Intent();
		// The target activity is resolved inside this app's package by class name.
		shortcutIntent.setClassName(mContext, mClass.getName());
		// Only the app-name shortcut gets the MAIN action, the LAUNCHER category, the new-task and
		// reset-task flags and the "from"=1 extra. For any other name resource, the intent carries
		// just the component.
		if (mNameResId == R.string.app_name) {
			shortcutIntent.setAction("android.intent.action.MAIN");
			shortcutIntent.addCategory("android.intent.category.LAUNCHER");
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			shortcutIntent.putExtra("from", 1);
		}

		// Passing null as the intent makes the check match on title alone, so any existing
		// favorite with the same label suppresses the broadcast.
		if (!isShortcutInstalled(mContext, mNameResId, null)) {
			// 添加快捷方式的Intent
			Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// 添加快捷方式的名称
			addIntent
					.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getString(mNameResId));
			// ShortcutIconResource records this package and the resource name, so the launcher
			// loads the icon from the app's resources itself.
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(mContext, mIconResId));
			// 快捷方式不能重复添加
			addIntent.putExtra("duplicate", false);
			// 所对应的Activity
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			// Fire-and-forget: no result comes back, and a launcher that does not handle this
			// action simply ignores it.
			mContext.sendBroadcast(addIntent);
		}
	}

	/**
	 * 查询桌面 launcher 的收藏表，判断同名快捷方式是否已存在
	 */
	public static boolean isShortcutInstalled(Context mContext, int strResId, Intent serviceIntent) {
		SogouLog.debug("ShortcutManager -> isShortcutInstalled.");
		// Prefers the authority of whichever installed provider declares this permission, so
		// launchers other than the stock one can also be found.
		String AUTHORITY = queryLauncherAuthority(mContext,
				"com.android.launcher.permission.READ_SETTINGS");
		if (TextUtils.isEmpty(AUTHORITY)) {
			// When no provider matches, falls back by SDK level: below 8 it uses the older
			// launcher authority, otherwise launcher2's.
			if (getSdkVersion() < 8) {
				AUTHORITY = "com.android.launcher.settings";
			} else {
				AUTHORITY = "com.android.launcher2.settings";
			}
		}
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
		try {
			ContentResolver cr = mContext.getContentResolver();
			String searchStr = "title=?";
			String[] selectionArgs = null;
			// With an intent, both the title and the intent's toUri(0) string must match a row;
			// without one, the title alone decides.
			if (serviceIntent != null) {
				searchStr += " and intent=?";
				selectionArgs = new String[] { mContext.getString(strResId),
						serviceIntent.toUri(0) };
			} else {
				selectionArgs = new String[] { mContext.getString(strResId) };
			}
			Cursor c = cr.query(CONTENT_URI, null, searchStr, selectionArgs, null);
			// moveToFirst is true only when at least one row matched; the cursor is closed on both
			// paths.
			if (c != null && c.moveToFirst()) {
				SogouLog.debug("ShortcutManager -> isShortcutInstalled = true. cursor count : "
						+ c.getCount());
				c.close();
				return true;
			} else {
				SogouLog.debug("ShortcutManager -> isShortcutInstalled cursor is null.");
				if (c != null) {
					c.close();
				}
			}
		} catch (Exception e) {
			// Any query failure ends here, such as a SecurityException when the read permission is
			// missing. It counts as not installed, so addShortcut goes on to broadcast.
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Returns the authority of the first provider, in package-list order, whose read or write
	 * permission equals the given string. Read is checked before write for each provider. Returns
	 * null when the permission is null or nothing matches.
	 */
	static String queryLauncherAuthority(Context context, String permission) {
		if (permission == null) {
			return null;
		}
		PackageInfo pi;
		PackageManager pm = context.getPackageManager();
		// GET_PROVIDERS is what fills PackageInfo.providers; without it the array stays null and
		// no provider would ever match.
		List<PackageInfo> pkgInfoList = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		if (pkgInfoList != null) {
			Iterator<PackageInfo> pkgIt = pkgInfoList.iterator();
			while (pkgIt.hasNext()) {
				pi = pkgIt.next();
				if (pi.providers == null) {
					continue;
				}
				ProviderInfo[] pvi = pi.providers;
				for (ProviderInfo currentPvi : pvi) {
					if (currentPvi == null) {
						continue;
					}
					if (permission.equals(currentPvi.readPermission)) {
						return currentPvi.authority;
					}
					if (permission.equals(currentPvi.writePermission)) {
						return currentPvi.authority;
					}
				}
			}
		}
		return null;
	}

	private static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

}
