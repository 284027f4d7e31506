/*
 * Runs the app's cold start under Robolectric against a stub server and checks where each launch
 * path leads. Before every test the preferences are cleared, the stored config is overwritten with
 * an empty JSON object and the cached copy is dropped; after every test, pending work is allowed
 * to settle. Tests launch the splash, follow the activity it starts, and assert on visible text,
 * stored config, uploads and stats files, advancing the main looper clock to reach timed steps.
 * Helpers collect the expected titles from the server's data, scan the visible texts, and find a
 * tab's fragment by its class.
 */
package com.evrovan.health.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.evrovan.health.R;
import com.evrovan.health.base.scheme.HealthScheme;
import com.evrovan.health.base.widget.ChannelView;
import com.evrovan.health.config.ConfigDao;
import com.evrovan.health.config.ConfigManager;
import com.evrovan.health.config.ConfigProviderImpl;
import com.evrovan.health.config.StartPageConfig;
import com.evrovan.health.read.fragment.CourseListFragment;
import com.evrovan.health.read.fragment.DiscoveryFragment;
import com.evrovan.health.read.fragment.ProfileFragment;
import com.evrovan.health.read.fragment.ReadListFragment;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;
import com.b.a.b_2;
import com.evrovan.udp.push.a_2;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start as the phone runs it: HealthApplication from the manifest, the launcher's
 * SplashActivity, the introduction on the first run, MainActivity with its four tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class; the per-test setup resets what it recorded.
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /**
     * The app's singletons (AppPrefs, the database, the cached config) outlive one Robolectric
     * application; the preferences are emptied and the stored config dropped, so each test starts
     * as a fresh install does.
     */
    @Before
    public void freshInstall() {
        StubServer.reset();
        // commit writes synchronously, unlike apply, so the cleared preferences are in place
        // before the launch reads them.
        AppPrefs.getInstance().getEditor().clear().commit();
        ConfigDao.saveConfig("{}");
        // Nulling the static cache as well stops the next read from returning the previous test's
        // config held in memory.
        ConfigProviderImpl.cachedConfig = null;
    }

    /** Answers still on their way would reach the next test before its application exists. */
    @After
    public void settle() {
        Waits.settle();
    }

    /** Titles the stand-in gives the first channel (头条): every article that is not local news. */
    private static List<String> firstChannelTitles() {
        // An article counts for the first channel when it has no city key. Titles keep the order
        // of the data's articles array, and duplicates are kept.
        List<String> titles = new ArrayList<>();
        for (Object o : StubServer.data().getJSONArray("articles")) {
            JSONObject article = (JSONObject) o;
            if (!article.containsKey("city")) {
                titles.add(article.getString("title"));
            }
        }
        return titles;
    }

    /**
     * True as soon as any visible text equals one of the titles exactly; a text that only contains
     * a title does not count.
     */
    private static boolean showsAny(Activity activity, List<String> texts) {
        for (String text : Launcher.visibleTexts(activity)) {
            if (texts.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void skipIntroduction() {
        // With this flag false the splash goes to MainActivity; introductionShowsOnceThenMain
        // leaves it unset and gets IntroductionActivity instead.
        AppPrefs.getInstance().putBoolean("flag_need_show_introduce_page", false);
    }

    @Test
    public void launcherReachesMainWithFirstChannelArticles() {
        skipIntroduction();
        // The record count is taken before launch so the later scan covers only the records added
        // by this start.
        int analytics = b_2.recorded().size();
        Activity splash = Launcher.launch();
        // On this install no ad image has been downloaded, so the splash is already finishing; in
        // downloadedAdShowsOnNextLaunch the ad keeps it open.
        assertTrue(splash.isFinishing());
        final Activity main = Launcher.followStarted();
        assertTrue(main instanceof MainActivity);

        // HealthApplication.onCreate ran in the main process: ReadHttpService is bound.
        assertEquals(HealthApplication.getInstance(), RuntimeEnvironment.getApplication());
        // A non-empty list of bound connections on the shadow application shows that a bindService
        // call was made during startup.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        final List<String> titles = firstChannelTitles();
        Waits.until("the first channel's articles", () -> showsAny(main, titles));
        // The HTTP monitor reported the answered requests to analytics.
        boolean monitored = false;
        for (b_2.Record record : b_2.recorded().subList(analytics, b_2.recorded().size())) {
            // The |= keeps the flag true once any matching record is seen; the success flag is
            // compared as the string "1", not a number.
            monitored |= "app_interface_info".equals(record.name) && "1".equals(record.params.get("http_success_flag"));
        }
        assertTrue(monitored);

        // The config asked 500 ms after the splash is stored.
        Waits.until("the stored start-page config", () -> ConfigManager.getInstance().getStartPage() != null);
        // The stored picUrl must equal picurl from the startpage object inside the server data's
        // config.
        assertEquals(StubServer.data().getJSONObject("config").getJSONObject("startpage").getString("picurl"),
                ConfigManager.getInstance().getStartPage().getPicUrl());

        // After 2 s MainActivity's deferred tasks run against the stand-ins (push registration, the
        // installed apps upload); after 3 s the application writes its stats lines.
        final int tagUploads = a_2.tagUploads();
        // idleFor moves the looper clock forward three seconds and runs every task due by then,
        // covering both the two-second and three-second posts; the waits that follow allow for
        // work that completes after those posts ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Waits.until("the push channel tag", () -> a_2.tagUploads() > tagUploads);
        Waits.until("the installed apps upload", () -> !StubServer.recorded("upload").isEmpty());
        // Both markers must appear somewhere in the decoded logs; each poll reads all the files
        // again.
        Waits.until("the stats lines of the start", () -> statsLog().contains(";4#") && statsLog().contains(";5#"));
    }

    /** The stats log files the app keeps in its files folder, decoded. */
    private static String statsLog() throws Exception {
        StringBuilder log = new StringBuilder();
        // listFiles returns null when the folder cannot be listed, and that case is treated as
        // having no files.
        File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) {
                // Each file is URL-decoded as UTF-8 before the search, so markers such as ;4#
                // still match when they were stored percent-encoded.
                log.append(URLDecoder.decode(FileUtils.readFileToString(file, StandardCharsets.UTF_8), "UTF-8"));
            }
        }
        return log.toString();
    }

    @Test
    public void introductionShowsOnceThenMain() {
        // The introduction flag is left unset here, so the first launch starts
        // IntroductionActivity.
        Launcher.launch();
        Activity intro = Launcher.followStarted();
        assertTrue(intro instanceof IntroductionActivity);

        ViewPager pager = (ViewPager) intro.findViewById(R.id.pagger);
        LinearLayout dots = (LinearLayout) intro.findViewById(R.id.banner_bottom);
        // The pager's three pages must match the three indicator dots one to one.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());

        // Two left swipes move from page 0 to page 2, the last of the three.
        Launcher.swipeLeft(pager);
        Launcher.swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        View last = null;
        // Every child the pager holds is searched and the visible button is kept, since the pager
        // keeps neighbouring pages as children and child order need not match page order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btn_experience);
            if (button.getVisibility() == View.VISIBLE) {
                last = button;
            }
        }
        assertNotNull("the last page's button shows", last);
        last.performClick();
        assertTrue(intro.isFinishing());
        assertTrue(Launcher.followStarted() instanceof MainActivity);

        // The next launch goes straight to Main.
        Launcher.launch();
        assertTrue(Launcher.followStarted() instanceof MainActivity);
    }

    @Test
    public void downloadedAdShowsOnNextLaunch() {
        skipIntroduction();
        Launcher.launch();
        Launcher.followStarted();
        // The first launch has no ad; its config names an image, which the second launch downloads.
        Waits.until("the stored start-page config", () -> ConfigManager.getInstance().getStartPage() != null);
        // The second launch finds the stored config and fetches its image; the downloaded flag is
        // keyed by the hash of picUrl.
        Launcher.launch();
        Launcher.followStarted();
        StartPageConfig config = ConfigManager.getInstance().getStartPage();
        final String hash = com.taltevel.common.util.HashUtils.hash(config.getPicUrl());
        Waits.until("the ad image download", () -> AppPrefs.getInstance().isSplashAdImgDownloaded(hash));

        // Skip goes to Main.
        Activity splash = Launcher.launch();
        ImageView ad = (ImageView) splash.findViewById(R.id.iv_splash_ad);
        assertNotNull(ad);
        // With the image downloaded, the splash shows it and does not finish on its own.
        assertNotNull(ad.getDrawable());
        assertFalse(splash.isFinishing());
        splash.findViewById(R.id.splash_skip).performClick();
        assertTrue(Launcher.followStarted() instanceof MainActivity);

        // A click on the ad opens the config's scheme target.
        splash = Launcher.launch();
        splash.findViewById(R.id.iv_splash_ad).performClick();
        Intent scheme = Launcher.nextStarted();
        assertEquals(HealthScheme.class.getName(), scheme.getComponent().getClassName());
        // Clicking the ad both starts the scheme screen and finishes the splash.
        assertTrue(splash.isFinishing());

        // Left alone, the ad gives way to Main after 3 s.
        splash = Launcher.launch();
        // After 2900 ms the splash is still open, and 200 ms more crosses the three-second mark,
        // so the timeout falls between 2900 and 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        assertTrue(Launcher.followStarted() instanceof MainActivity);

        // Back while the ad shows: the splash closes and Main does not open after it.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Four seconds passes the three-second timeout; a null next intent shows that no move to
        // Main followed the back press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(Launcher.nextStarted());
    }

    @Test
    public void tabsSwitchFragmentsAndBackTwiceExits() {
        skipIntroduction();
        Launcher.launch();
        MainActivity main = (MainActivity) Launcher.followStarted();
        // The tab layout's first child holds the tab views, hence the double cast and
        // getChildAt(0).
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tablayout)).getChildAt(0);
        assertEquals(4, tabs.getChildCount());
        Class<?>[] classes = {ReadListFragment.class, DiscoveryFragment.class, CourseListFragment.class, ProfileFragment.class};
        assertTrue(tabFragment(main, classes[0]).isVisible());
        // Tabs are visited in the order 1, 2, 3, 0 so each click changes the visible fragment and
        // the last one returns to the first tab; after each click only the fragment at index i may
        // be visible.
        for (int i : new int[]{1, 2, 3, 0}) {
            tabs.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < classes.length; j++) {
                assertEquals("tab " + i + ", fragment " + j, i == j, tabFragment(main, classes[j]).isVisible());
            }
        }

        // The menu key rolls up an open channel view.
        Waits.until("channel view", () -> main.findViewById(R.id.btn_read_list_channels).performClick() && ChannelView.isExpand());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(ChannelView.isExpand());

        // The same event is dispatched twice: the first back press only shows the exit toast, and
        // the second finishes the activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals(main.getString(R.string.activity_entry_exit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
        // A non-empty list of unbound connections shows that at least one unbindService call came
        // with the exit.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    /**
     * Returns the first fragment from BaseFragment's list for this manager that is an instance of
     * the class, and fails the test when none is.
     */
    private static Fragment tabFragment(MainActivity main, Class<?> cls) {
        for (Fragment fragment : BaseFragment.getFragments(main.getSupportFragmentManager())) {
            if (cls.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }
}
