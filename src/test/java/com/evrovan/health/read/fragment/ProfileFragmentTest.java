/*
 * Exercises the profile tab of MainActivity through the ProfileTab and Launcher helpers. One
 * StubServer serves the whole class, and the server is reset and the database reopened before each
 * test. The tests cover sign-in through the WeChat callback screen and sign-out from settings, and
 * the rows that open their screens. They also check the activity row, which only shows when the
 * tab is opened after a config with an activity has been stored.
 */
package com.evrovan.health.read.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.base.WebActivity;
import com.evrovan.health.base.scheme.HealthScheme;
import com.evrovan.health.collect.CollectListActivity;
import com.evrovan.health.config.ConfigManager;
import com.evrovan.health.readhistory.ReadHistoryListActivity;
import com.evrovan.health.setting.SettingActivity;
import com.evrovan.health.sharehistory.ShareHistoryListActivity;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.ProfileTab;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile tab — WeChat sign-in, sign-out from settings, the activity banner and the rows. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for every test in the class; state between tests is cleared by reset, not by
        // a restart.
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void reset() {
        // The server is reset before the database is reopened, so each test starts from both the
        // default data and empty tables.
        StubServer.reset();
        FreshDatabase.open();
    }

    @Test
    public void signInThroughWeChatThenSignOutFromSettings() {
        // The WeChat package name is installed before the tab opens, so the sign-in tap runs with
        // the client present.
        ProfileTab.install("com.tencent.mm");
        MainActivity main = ProfileTab.open();
        View header = ProfileTab.fragment(main).getView();
        final TextView name = (TextView) header.findViewById(R.id.tv_main_nav_user_name);
        final ImageView background = (ImageView) header.findViewById(R.id.user_panel_background);
        assertEquals(main.getString(R.string.main_nav_clicklogin), name.getText().toString());

        // The WeChat client answers with a code; its callback screen exchanges it over HTTPS.
        ProfileTab.tap(main, R.id.ll_main_nav_user);
        Activity callback = Launcher.followStarted();
        assertEquals("com.evrovan.health.wxapi.WXEntryActivity", callback.getClass().getName());
        // The header is expected to show WXAPIFactory.signedInNickname once the code exchange
        // ends, and by then the callback screen is finishing.
        Waits.until("the signed-in name", () -> WXAPIFactory.signedInNickname.equals(name.getText().toString()));
        assertTrue(callback.isFinishing());
        // The blurred background is set later than the name, so it is polled separately.
        Waits.until("the blurred head image", () -> background.getDrawable() != null);

        // Sign out from settings: the row shows only when signed in; the header goes back.
        Activity settings = ProfileTab.openRow(main, R.id.rl_main_nav_setting);
        View exitRow = settings.findViewById(R.id.setting_exit_account_ll);
        assertEquals(View.VISIBLE, exitRow.getVisibility());
        settings.findViewById(R.id.setting_exit_account).performClick();
        // Idles the main looper so the confirm dialog is showing before confirmLatestDialog looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        ProfileTab.confirmLatestDialog();
        assertEquals(View.GONE, exitRow.getVisibility());
        assertEquals(main.getString(R.string.main_nav_clicklogin), name.getText().toString());
        // After sign-out the background still holds a BitmapDrawable, but one with no bitmap.
        assertNull(((BitmapDrawable) background.getDrawable()).getBitmap());
    }

    @Test
    public void rowsOpenTheirScreens() {
        MainActivity main = ProfileTab.open();
        assertTrue(ProfileTab.openRow(main, R.id.layout_main_nav_share) instanceof ShareHistoryListActivity);
        assertTrue(ProfileTab.openRow(main, R.id.layout_main_nav_collect) instanceof CollectListActivity);
        assertTrue(ProfileTab.openRow(main, R.id.layout_main_nav_history) instanceof ReadHistoryListActivity);
        assertTrue(ProfileTab.openRow(main, R.id.rl_main_nav_setting) instanceof SettingActivity);

        // Feedback opens a WebActivity whose title and url come as extras; the url must end with
        // the feedback path carrying type=3.
        Activity feedback = ProfileTab.openRow(main, R.id.rl_main_nav_feedback);
        assertTrue(feedback instanceof WebActivity);
        assertEquals(main.getString(R.string.feedback), feedback.getIntent().getStringExtra("title"));
        assertNotNull(feedback.getIntent().getStringExtra("url"));
        assertTrue(feedback.getIntent().getStringExtra("url").endsWith("/wxpage/feedback.php?type=3"));
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void activityBannerOfTheConfigOpensItsScheme() {
        // The row shows when the config (asked after a start) has an activity: on the next start.
        MainActivity main = ProfileTab.open();
        View banner = ProfileTab.fragment(main).getView().findViewById(R.id.layout_main_nav_activities);
        // On the first open no config is stored yet, so the row is hidden.
        assertEquals(View.GONE, banner.getVisibility());
        // The config is requested after the start, so the test waits for it to be stored before
        // opening the tab a second time.
        Waits.until("the stored config", () -> ConfigManager.getInstance().getActivityConfig() != null);
        main = ProfileTab.open();
        banner = ProfileTab.fragment(main).getView().findViewById(R.id.layout_main_nav_activities);
        assertEquals(View.VISIBLE, banner.getVisibility());
        ProfileTab.tap(main, R.id.layout_main_nav_activities);
        Intent scheme = Launcher.nextStarted();
        assertEquals(HealthScheme.class.getName(), scheme.getComponent().getClassName());
        // The scheme launch must carry type 8; 0 is only the fallback for a missing extra.
        assertEquals(8, scheme.getIntExtra("type", 0));
    }
}
