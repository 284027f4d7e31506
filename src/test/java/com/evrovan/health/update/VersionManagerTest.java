package com.evrovan.health.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.ProfileTab;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The update check (XML from the stand-in) and the dialog it picks, the cancel back-off, the
 * download with its notification. The signature check stays in force: this build is not signed
 * with the release key, so the start's check always adds the defense dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

    private static JSONObject offered;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
        offered = (JSONObject) StubServer.data().getJSONObject("update").clone();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void reset() {
        StubServer.reset();
        StubServer.data().put("update", offered.clone());
        FreshDatabase.open();
        ShadowDialog.reset();
        // The phone knows where it is: the start's check asks for a location first.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // This build is signed, but not with the release key the check expects.
        try {
            PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            self.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
            shadowOf(app.getPackageManager()).installPackage(self);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject answer() {
        return StubServer.data().getJSONObject("update");
    }

    /** Dialogs shown since the last reset, by the title the update dialogs set. */
    private static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = (TextView) d.findViewById(R.id.title);
            if (d.isShowing() && title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The check Main runs 2 s after its start (and 500 ms later the request). */
    private static void runStartCheck(MainActivity main) {
        ShadowDialog.reset();
        VersionManager.checkUpdate(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static Dialog shown(final String title) {
        Waits.until("the dialog " + title, () -> shownTitles().contains(title));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = (TextView) d.findViewById(R.id.title);
            if (d.isShowing() && t != null && title.equals(t.getText().toString())) {
                return d;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void startCheckPicksTheDialogForTheAnswer() throws Exception {
        MainActivity main = ProfileTab.open();
        String update = main.getString(R.string.about_upgrade_text);
        String defense = main.getString(R.string.defense_title);
        String install = main.getString(R.string.install_newest_text);

        // Main's own check after its start: a normal update, and the defense dialog (signature).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        Dialog content = shown(update);
        assertNotNull(content.findViewById(R.id.updownload));
        assertEquals(answer().getString("appversion"), ((TextView) content.findViewById(R.id.versionvalue)).getText().toString());
        assertNotNull(shown(defense).findViewById(R.id.updownload));

        // The cancel back-off: cancelled today, it is not shown again on the next start ...
        content.findViewById(R.id.upexit).performClick();
        assertEquals(1, AppPrefs.getInstance().getVersionUpdateCancelTimes());
        runStartCheck(main);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shownTitles().contains(update));
        // ... until a newer version comes, which clears the count.
        answer().put("versioncode", answer().getIntValue("versioncode") + 1);
        runStartCheck(main);
        shown(update);
        assertEquals(0, AppPrefs.getInstance().getVersionUpdateCancelTimes());
        // Three cancels stop it for the month.
        AppPrefs.getInstance().setVersionUpdateCancelTimes(3);
        assertFalse(new ContentUpdateDialog(main).shouldShowUpdate(new VersionManagerTestBean(answer().getIntValue("versioncode"))));

        // A forced update: the force dialog, which has no way around it.
        answer().put("isforceupgrade", "true");
        runStartCheck(main);
        Waits.until("the force dialog", () -> ShadowDialog.getLatestDialog() instanceof ForceUpdateDialog);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_immediately));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        answer().put("isforceupgrade", "false");

        // An APK already downloaded: the install dialog.
        VersionBean ready = new VersionBean();
        ready.setVersionName(answer().getString("appversion"));
        new File(ready.getLocalPath()).createNewFile();
        AppPrefs.getInstance().setVersionUpdateDownloaded(ready.getFileName(), true);
        runStartCheck(main);
        shown(install);
        new File(ready.getLocalPath()).delete();
        AppPrefs.getInstance().setVersionUpdateDownloaded(ready.getFileName(), false);

        // On Wi-Fi, where the answer allows it: downloaded in the background, no update dialog.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        answer().put("is_download_background", "true");
        runStartCheck(main);
        Waits.until("the background download", () -> AppPrefs.getInstance().isVersionUpdateDownloaded(ready.getFileName()));
        assertTrue(new File(ready.getLocalPath()).length() > 0);
        assertFalse(shownTitles().contains(update));

        // A forced update with no APK yet, updated now: the download dialog counts to 100%, the app
        // closes and the installer opens the APK.
        new File(ready.getLocalPath()).delete();
        AppPrefs.getInstance().setVersionUpdateDownloaded(ready.getFileName(), false);
        answer().put("isforceupgrade", "true");
        runStartCheck(main);
        Waits.until("the force dialog", () -> ShadowDialog.getLatestDialog() instanceof ForceUpdateDialog);
        // A failed download closes the download dialog and leaves the force dialog to try again.
        Dialog force = ShadowDialog.getLatestDialog();
        String version = answer().getString("appversion");
        answer().put("appversion", "0.0.0");
        force.findViewById(R.id.upgrade_immediately).performClick();
        Dialog failing = ShadowDialog.getLatestDialog();
        Waits.until("the failed download", () -> !failing.isShowing());
        assertTrue(force.isShowing());
        answer().put("appversion", version);
        force.findViewById(R.id.upgrade_immediately).performClick();
        Dialog downloading = ShadowDialog.getLatestDialog();
        assertTrue(downloading instanceof UpdateDownloadingDialog);
        Waits.until("the installer", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        assertEquals(ready.getLocalPath(), Launcher.nextStarted().getData().getPath());
        assertEquals("100%", ((TextView) downloading.findViewById(R.id.txt_progress)).getText().toString());
        assertFalse(downloading.isShowing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void startCheckRunsWithoutALocation() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = ProfileTab.open();
        runStartCheck(main);
        shown(main.getString(R.string.about_upgrade_text));
    }

    /** A version as the check parses it, for the back-off rule alone. */
    static class VersionManagerTestBean extends VersionBean {
        VersionManagerTestBean(int code) {
            setVersionCode(code);
        }
    }

    @Test
    public void downloadFromTheDialogWritesTheApkAndAFailedOneCanBeRetried() {
        MainActivity main = ProfileTab.open();
        Activity settings = ProfileTab.openRow(main, R.id.rl_main_nav_setting);
        settings.findViewById(R.id.setting_check_upadte).performClick();
        final String update = main.getString(R.string.about_upgrade_text);
        Dialog content = shown(update);

        // The server loses the file: the download fails, and its notification offers a retry.
        String version = answer().getString("appversion");
        answer().put("appversion", "0.0.0");
        content.findViewById(R.id.updownload).performClick();
        final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        final String failed = main.getString(R.string.download_failed);
        Waits.until("the failed notification", () -> shadowOf(nm).getAllNotifications().size() == 1
                && failed.equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        Intent retry = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UpdateEmptyActivity.class.getName(), retry.getComponent().getClassName());

        // Tapped once the file is back: the download runs again, with its progress notification.
        answer().put("appversion", version);
        Activity empty = Robolectric.buildActivity(UpdateEmptyActivity.class, retry).setup().get();
        assertTrue(empty.isFinishing());
        final VersionBean bean = (VersionBean) retry.getSerializableExtra("key.version.bean");
        Waits.until("the written APK", () -> AppPrefs.getInstance().isVersionUpdateDownloaded(bean.getFileName()));
        assertTrue(new File(bean.getLocalPath()).length() > 0);
        boolean progress = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            progress |= "com.evrovan.health.action.DOWNLOAD_VERSION_PROGRESS".equals(sent.getAction());
        }
        assertTrue(progress);
        // Done: the notification goes, the app closes and the installer opens the APK.
        Waits.until("the installer", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent installer = Launcher.nextStarted();
        assertEquals(bean.getLocalPath(), installer.getData().getPath());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(main.isFinishing());
    }
}
