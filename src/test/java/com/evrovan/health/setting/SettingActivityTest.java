/*
 * Exercises the settings screens reached from the profile tab's setting row: font size, cache
 * clearing, the asset pages, the push switch, the update check and the share-platform picker.
 * StubServer is started once for the class, while reset clears its data and recreates the database
 * before each test, so each test begins from the same server answers and an empty store. Screens
 * opened by a click are built with Launcher.followStarted from the intent the click recorded, and
 * webView and loadedUrl find the WebView inside such a screen. Timed behaviour is driven by idling
 * the main looper for set durations and by polling with Waits.until.
 */
package com.evrovan.health.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.base.WebActivity;
import com.evrovan.health.offline.OfflineCache;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.ProfileTab;
import com.evrovan.health.testing.Waits;
import com.evrovan.health.update.ContentUpdateDialog;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings and the gesture-share platform picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void reset() {
        StubServer.reset();
        FreshDatabase.open();
    }

    /**
     * Searches the view tree depth-first and returns the first WebView in child order, or null
     * when there is none; a view that is itself a WebView is returned without its children being
     * searched.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String loadedUrl(Activity activity) {
        // Idling first runs posted work, so a load queued while the screen started is recorded
        // before the shadow is asked.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    @Test
    public void fontSizeCacheAssetPagesAndPush() throws IOException {
        MainActivity main = ProfileTab.open();
        // Main registers push 2 s after its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity settings = ProfileTab.openRow(main, R.id.rl_main_nav_setting);

        // Font size: a release at 40 snaps to the third of five levels, which the article page uses.
        Launcher.nextStarted();
        settings.findViewById(R.id.setting_change_font_size).performClick();
        Activity font = Launcher.followStarted();
        assertTrue(font instanceof FontSizeSetActivity);
        assertEquals("file:///android_asset/setting/adjustfont.html", loadedUrl(font));
        SeekBar bar = (SeekBar) font.findViewById(R.id.seekbar);
        assertEquals(25, bar.getProgress());
        bar.setProgress(40);
        // setProgress does not act as a release, so the listener's stop-tracking callback is
        // called by hand to trigger the snap.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The levels are 25 apart and the start of 25 is the second level. 40 is 10 from 50 and 15
        // from 25, so it snaps to 50, the third level, and the preference becomes 3.
        assertEquals(50, bar.getProgress());
        assertEquals(3, AppPrefs.getInstance().getArticleContentFontSize());
        assertEquals(110, webView(font.getWindow().getDecorView()).getSettings().getTextZoom());
        NewsEntity news;
        try {
            // parseNews throws the checked JSONException, which is turned into an AssertionError
            // so the method needs no throws clause for it.
            news = NewsEntity.FACTORY.parseNews(new org.json.JSONObject().put("title", "字号").put("type", 0)
                    .put("link", "http://mp.example/s?id=9301"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        ReadDetailActivity.gotoActivity(main, news, ReadSource.Collect);
        Activity article = Launcher.followStarted();
        // The article screen is opened fresh after the change, so a text zoom of 110 there shows
        // it reads the stored level.
        assertEquals(110, ((WebView) article.findViewById(R.id.webview_read_detail)).getSettings().getTextZoom());

        // Clear cache (after the confirm): the cache folder and the offline cache are emptied.
        File cached = new File(FileUtils.getCacheDir(), "page.html");
        org.apache.commons.io.FileUtils.writeStringToFile(cached, "<html></html>", "UTF-8");
        OfflineCache.save("http://mp.example/s?id=101", "<html></html>");
        settings.findViewById(R.id.setting_clear_cache).performClick();
        ProfileTab.confirmLatestDialog();
        final String cleared = settings.getString(R.string.setting_clear_all_cache_success);
        // Polling for the success toast means the file checks run only after it appears.
        Waits.until("the cleared toast", () -> cleared.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
        assertFalse(OfflineCache.exists("http://mp.example/s?id=101"));

        // Disclaimer and about are asset pages.
        Launcher.nextStarted();
        settings.findViewById(R.id.setting_disclaimer).performClick();
        Activity disclaimer = Launcher.followStarted();
        assertTrue(disclaimer instanceof WebActivity);
        // The disclaimer page is checked through the extras WebActivity receives, not through a
        // loaded URL.
        assertEquals("file:///android_asset/setting/disclaimer.html", disclaimer.getIntent().getStringExtra("url"));
        assertEquals(settings.getString(R.string.setting_disclaimer), disclaimer.getIntent().getStringExtra("title"));
        settings.findViewById(R.id.setting_about).performClick();
        Activity about = Launcher.followStarted();
        assertTrue(about instanceof AboutActivity);
        assertEquals("file:///android_asset/setting/about.html", loadedUrl(about));
        assertTrue(Launcher.visibleTexts(about).contains("版本:v1.0.0"));
        // showAboutWebview loads the page again, on the UI thread as a WebView needs
        final Thread[] loader = new Thread[1];
        ReflectionHelpers.setField(about, "mWebView", new WebView(about) {
            @Override
            public void loadUrl(String url) {
                loader[0] = Thread.currentThread();
            }
        });
        ((AboutActivity) about).showAboutWebview();
        Waits.until("the page loaded again", () -> loader[0] != null);
        // The recorded thread must be the main looper's thread, whichever thread the call to
        // showAboutWebview came from.
        assertSame(Looper.getMainLooper().getThread(), loader[0]);

        // The push switch closes and opens push.
        CheckBox push = (CheckBox) settings.findViewById(R.id.setting_auto_notify_cb);
        // Push starts out allowed on a fresh database.
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(AppPrefs.getInstance().isFlagIsAllowPushMsg());
        // While push is off, deliverMessage must return null; after push is switched back on, it
        // must return a result.
        assertNull(com.evrovan.udp.push.a_2.deliverMessage(settings, "{}"));
        push.performClick();
        assertTrue(AppPrefs.getInstance().isFlagIsAllowPushMsg());
        assertNotNull(com.evrovan.udp.push.a_2.deliverMessage(settings, "{}"));
    }

    @Test
    public void checkUpdateShowsTheDialogOrTheNewestToast() {
        MainActivity main = ProfileTab.open();
        final Activity settings = ProfileTab.openRow(main, R.id.rl_main_nav_setting);
        // The stand-in offers a higher version: the new-version dot, and the update dialog on a check.
        Waits.until("the new-version dot", () -> settings.findViewById(R.id.setting_has_new_version).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.setting_check_upadte).performClick();
        Waits.until("the update dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.updownload) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The version shown in the dialog must equal the appversion in the server data.
        assertEquals(StubServer.data().getJSONObject("update").getString("appversion"),
                ((TextView) dialog.findViewById(R.id.versionvalue)).getText().toString());
        dialog.dismiss();

        // When the stand-in's version is not higher: the newest-version toast.
        int offered = StubServer.data().getJSONObject("update").getIntValue("versioncode");
        StubServer.data().getJSONObject("update").put("versioncode", 1);
        try {
            // The row takes one click per half second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            settings.findViewById(R.id.setting_check_upadte).performClick();
            final String newest = settings.getString(R.string.setting_already_new_version);
            Waits.until("the newest-version toast", () -> newest.equals(ShadowToast.getTextOfLatestToast()));
            // The latest dialog may still be the dismissed update dialog; the check fails only if
            // a showing update dialog is found.
            assertFalse(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.updownload) != null);
        } finally {
            StubServer.data().getJSONObject("update").put("versioncode", offered);
        }
    }

    @Test
    public void shareSetStoresThePlatformTheArticlePageReads() {
        // Only this package is reported installed, so the client behind the shareset_qq row counts
        // as missing below.
        ProfileTab.install("com.tencent.mm");
        MainActivity main = ProfileTab.open();
        ShareSetActivity.gotoActivity(main);
        Activity picker = Launcher.followStarted();
        // No choice stored yet: WeChat's moments is marked as WeChat is installed.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.setting_share_checked_wechat_friends).getVisibility());

        picker.findViewById(R.id.shareset_wechat).performClick();
        assertEquals("wechat", AppPrefs.getInstance().getShareSkillPlatform());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.setting_share_checked_wechat).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.setting_share_checked_wechat_friends).getVisibility());

        // QQ is not installed: a hint, and the choice stays.
        picker.findViewById(R.id.shareset_qq).performClick();
        // Choosing a platform whose client is missing shows the hint and leaves the stored choice
        // unchanged.
        assertEquals(picker.getString(R.string.setting_share_check_hint), ShadowToast.getTextOfLatestToast());
        assertEquals("wechat", AppPrefs.getInstance().getShareSkillPlatform());

        picker.findViewById(R.id.shareset_nothing).performClick();
        // Choosing nothing stores the PLATFORM_NOTHING constant rather than clearing the
        // preference.
        assertEquals(ShareSetActivity.PLATFORM_NOTHING, AppPrefs.getInstance().getShareSkillPlatform());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.setting_share_checked_nothing).getVisibility());
    }
}
