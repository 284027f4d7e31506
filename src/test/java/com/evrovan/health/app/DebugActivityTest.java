/*
 * Drives the debug screen end to end under Robolectric. It opens the screen through the profile
 * tab's click handler, then works each row in turn and checks where the effect lands: the server
 * pickers, check boxes, copy rows, URL dialog and database copy leave their results in AppPrefs,
 * the clipboard, the started intents or the app folder. A stub HTTP server runs for the whole
 * class and is reset before each test, along with a fresh database. The last step rethrows the
 * screen's forced crash on a new thread so the default uncaught handler posts its log to the
 * server, while a temporary security manager blocks process exit.
 */
package com.evrovan.health.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.base.CrashHandler;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.read.activity.ReadCommonWebActivity;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.ProfileTab;
import com.evrovan.health.testing.Waits;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.stub.StubServer;

import java.io.File;
import java.security.Permission;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The developer screen, opened by the profile tab's debug entry. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class because every step talks to it; the reset before each test
        // clears what it recorded.
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void reset() {
        // Recorded requests are cleared and the database reopened so each test sees only its own
        // traffic and rows.
        StubServer.reset();
        FreshDatabase.open();
    }

    /**
     * Clicks a row, takes the dialog that click opened and picks the item at the given position.
     * It then idles the main looper so the posted work that stores the choice and updates the
     * label has run before the caller asserts.
     */
    private static void pick(Activity debug, int row, int item) {
        debug.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the text of the first clipboard item; getPrimaryClip returns null on an empty
     * clipboard, so this throws if the copy row put nothing there.
     */
    private static String clip(Activity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void pickersTogglesCopiesUrlDatabaseAndTheForcedCrash() throws Exception {
        MainActivity main = ProfileTab.open();
        // The profile tab's debug entry (a view with the id debugmode_text) opens the screen.
        View entry = new View(main);
        entry.setId(R.id.debugmode_text);
        ProfileTab.fragment(main).onClick(entry);
        Activity debug = Launcher.followStarted();
        assertTrue(debug instanceof DebugActivity);

        // Server pickers store the chosen server and show it.
        pick(debug, R.id.rl_debug_server_weixin, 1);
        // The preference holds an index, not a name: picking item 1 must store whatever index the
        // config lookup gives for the second online server name.
        assertEquals(UrlConfig.indexOfOnlineServer(UrlConfig.getOnlineServerNames().get(1)), AppPrefs.getInstance().getDebugServerWeixin());
        assertTrue(((TextView) debug.findViewById(R.id.tv_debug_server_weixin)).getText().toString()
                .endsWith(UrlConfig.getOnlineServerNames().get(1)));
        pick(debug, R.id.rl_debug_server_wap, 1);
        assertEquals(UrlConfig.indexOfSearchServer(UrlConfig.getSearchServerNames().get(1)), AppPrefs.getInstance().getDebugServerWap());
        pick(debug, R.id.rl_debug_server_course, 1);
        assertTrue(((TextView) debug.findViewById(R.id.tv_debug_server_course)).getText().toString()
                .endsWith(UrlConfig.getCourseServerNames().get(1)));

        // The toggles store their new state.
        int[] toggles = {R.id.cb_debug_load_proxy_cache, R.id.cb_debug_load_img_use_jsbase64, R.id.cb_debug_webview_debuggable};
        // The starting states are read rather than assumed, so each click must flip the matching
        // preference to the opposite of what its box showed.
        boolean[] was = new boolean[3];
        for (int i = 0; i < 3; i++) {
            was[i] = ((CheckBox) debug.findViewById(toggles[i])).isChecked();
            debug.findViewById(toggles[i]).performClick();
        }
        assertEquals(!was[0], AppPrefs.getInstance().isDebugLoadProxyCache());
        assertEquals(!was[1], AppPrefs.getInstance().isDebugLoadImgUseJsbase64());
        assertEquals(!was[2], AppPrefs.getInstance().isDebugWebviewDebuggable());

        // Copy mid and push id.
        debug.findViewById(R.id.rl_debug_mid).performClick();
        // Each copy row must place exactly that value on the clipboard, where it is read back as
        // the first clip item.
        assertEquals(DeviceIdentity.getMid(), clip(debug));
        debug.findViewById(R.id.rl_debug_pushid).performClick();
        assertEquals(com.evrovan.health.push.PushController.getPushServiceClientId(debug), clip(debug));

        // Open a URL.
        debug.findViewById(R.id.rl_debug_open_web).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is cast straight to EditText, so this holds only while the dialog sets
        // a bare EditText as its whole view.
        EditText url = (EditText) shadowOf(input).getView();
        url.setText("http://mp.example/s?id=101");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = Launcher.nextStarted();
        assertEquals(ReadCommonWebActivity.class.getName(), web.getComponent().getClassName());

        // Copy the database into the app's folder.
        debug.findViewById(R.id.rl_debug_copy_db).performClick();
        // getAppDir is joined to the name with no separator added, so it must already end with one
        // for the copy to be found.
        File copy = new File(FileUtils.getAppDir() + "sogouhealth_copy.db");
        assertTrue(copy.length() > 0);
        // Equal lengths of the source database and the copy are the test's check that the whole
        // file was copied.
        assertEquals(debug.getDatabasePath("sogouhealth.db").length(), copy.length());

        // The forced crash: the exception leaves the click; the app's crash handler gets it on the
        // thread where it lands and posts the crash log (the process exit is held back here).
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // The exception escapes performClick synchronously, so it is caught and kept; the return
        // after fail exists only so the final variable is definitely assigned.
        final RuntimeException crash;
        try {
            debug.findViewById(R.id.rl_debug_trigger_ex).performClick();
            fail("no crash");
            return;
        } catch (NullPointerException e) {
            crash = e;
        }
        // The previous manager is saved so the finally block restores it whether the wait succeeds
        // or fails.
        SecurityManager before = System.getSecurityManager();
        // The replacement allows every permission but vetoes exit, so the crash handler's attempt
        // to end the process throws instead of stopping the JVM that runs the tests.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit held back by the test");
            }
        });
        try {
            // Rethrowing on a fresh thread lets the exception reach the default uncaught handler,
            // which the assertSame above showed is the app's CrashHandler.
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            // Passes once the server's stats mention the exception's message, which shows the
            // handler posted its log.
            Waits.until("the crash log", () -> StubServer.stats().toString().contains("this is a test exception"));
            // The join is bounded at ten seconds, so a handler that stalls after its exit was
            // refused cannot hang the test.
            crashing.join(10000);
        } finally {
            System.setSecurityManager(before);
        }
    }
}
