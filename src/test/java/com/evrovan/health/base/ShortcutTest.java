/*
 * Turns the shortcut flag on, starts MainActivity twice and counts the install-shortcut broadcasts
 * the application sent. It checks the first broadcast's name and its launch intent for
 * SplashActivity, and that the second start adds none. The flag is a static field, so tearDown
 * turns it off again for other tests.
 */
package com.evrovan.health.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evrovan.health.R;
import com.evrovan.health.app.FeatureFlags;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.app.SplashActivity;
import com.evrovan.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** With shortcuts on, the first start asks the launcher once for a shortcut to SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        FeatureFlags.shortcutEnabled = true;
    }

    @After
    public void tearDown() {
        FeatureFlags.shortcutEnabled = false;
        StubServer.stop();
    }

    /**
     * Robolectric keeps every broadcast sent during the test, so this returns all install requests
     * so far, not only those of the latest start.
     */
    private static List<Intent> shortcutBroadcasts(Application app) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** MainActivity runs its start-up tasks 2 s after it is created. */
    private static void startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper for 3 s moves its clock past the 2 s delay, so the delayed
        // start-up tasks run before the screen is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.pause().stop().destroy();
    }

    @Test
    public void firstStartInstallsTheShortcutOnce() {
        Application app = RuntimeEnvironment.getApplication();
        startMain();
        List<Intent> sent = shortcutBroadcasts(app);
        assertEquals(1, sent.size());
        Intent install = sent.get(0);
        assertEquals(app.getString(R.string.app_name), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        // The launch intent carries "from" set to 1; 0 is only the default read back when the
        // extra is absent.
        assertEquals(1, launch.getIntExtra("from", 0));

        // A second full start must not broadcast again, so the running total stays 1.
        startMain();
        assertEquals(1, shortcutBroadcasts(app).size());
    }
}
