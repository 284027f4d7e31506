/*
 * Tests the article reading features under Robolectric against StubServer. Detail pages are opened
 * with the same intent a feed tap sends, and their WebView URLs point at the ReadHttpService bound
 * in setUp. Those URLs are fetched with plain HTTP from a separate thread. The PageLoads shadow
 * records every loadUrl, so helpers can find the last real page. Other helpers find rows and menu
 * items by visible text and tap them, wait for started activities, and read the requests the
 * server recorded. Each test then covers one area: detail, offline serving, collect, share, menu,
 * comments, image viewer, web pages and the channel page.
 */
package com.evrovan.health.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evrovan.health.R;
import com.evrovan.health.SinaEntryActivity;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.base.JSInvoker;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.WebActivity;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.webview.ErrorPageWebView;
import com.evrovan.health.collect.CollectDao;
import com.evrovan.health.offline.OfflineProviders;
import com.evrovan.health.read.activity.CommentLoginActivity;
import com.evrovan.health.read.activity.CommentWriteActivity;
import com.evrovan.health.read.activity.DetailPreViewActivity;
import com.evrovan.health.read.activity.ReadChannelActivity;
import com.evrovan.health.read.activity.ReadCommonWebActivity;
import com.evrovan.health.read.activity.ReportActivity;
import com.evrovan.health.share.ShareDialog;
import com.evrovan.health.share.ShareIconItem;
import com.evrovan.health.share.ShareUtils;
import com.evrovan.health.share.core.WeiXinLoginManager;
import com.evrovan.health.share.core.ShareSDK;
import com.evrovan.health.sharehistory.ShareHistoryDb;
import com.evrovan.health.utils.ClickUtils;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.health.wxapi.WXEntryActivity;
import com.evrovan.health.offline.ReadHttpService;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.database.AppDatabase;
import com.taltevel.common.util.HashUtils;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.ReadItem;
import com.evrovan.health.read.entity.TopicDataEntity;
import com.evrovan.health.readhistory.ReadHistoryDao;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ServiceController;

/**
 * The article's jobs as a reader meets them: a tap on a feed row opens the detail page, which
 * reads the article through the in-app server (ReadHttpService) from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleJobsTest.PageLoads.class)
public class ArticleJobsTest {

    /**
     * Created in setUp and destroyed in tearDown. Its binder is registered with the application,
     * so any bindService for ReadHttpService during a test receives this instance.
     */
    private ServiceController<ReadHttpService> service;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        StubServer.reset();
        FreshDatabase.open();
        // The preference is written before any activity starts, so every screen in the test reads
        // false for this key.
        AppPrefs.getInstance().putBoolean("flag_need_show_introduce_page", false);
        Application app = RuntimeEnvironment.getApplication();
        // ShareSDK and the WeChat sign-in keep their platforms (and so the first test's application), and
        // ClickUtils the time of the last tap (ShareDialog and CommentManager refuse taps within 1.8 s of
        // it), in statics that outlive a Robolectric test; the app's process would start with them fresh.
        ShareUtils.initShare(app);
        // mPlatform is private, so it is cleared through reflection. If the field were renamed,
        // every test here would fail with an AssertionError instead of quietly keeping the
        // previous test's platform.
        try {
            Field platform = WeiXinLoginManager.class.getDeclaredField("mPlatform");
            platform.setAccessible(true);
            platform.set(WeiXinLoginManager.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        forgetLastTap();
        // The system creates the bound service on the first bind and hands every binder the same one.
        Intent intent = new Intent(app, ReadHttpService.class);
        // create() runs onCreate once, and the binder from that same instance is registered below.
        // The test's own service and the page's binding therefore share one server and one port.
        service = Robolectric.buildService(ReadHttpService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ReadHttpService.class), service.get().onBind(intent));
    }

    @After
    public void tearDown() {
        // Waits.settle runs before destroy, so anything the test left pending can still reach the
        // live service.
        Waits.settle();
        service.destroy();
    }

    // ------------------------------------------------------------------ helpers

    /** The first channel's articles as the feed requests them from the stand-in. */
    static List<NewsEntity> feedArticles() {
        final AtomicReference<TopicDataEntity> result = new AtomicReference<>();
        // The callback may arrive on another thread, which is why the result goes through an
        // AtomicReference.
        Services.getDataService().fetchDataList(RuntimeEnvironment.getApplication(), 1, "0",
                ChannelEntity.createDefault(), false, -1, -1, new ResultCallback<TopicDataEntity>() {
                    @Override
                    public void onSuccess(TopicDataEntity data) {
                        result.set(data);
                    }

                    @Override
                    public void onFailure(FailedInfo failure) {
                        throw new AssertionError("feed request failed: " + failure);
                    }
                });
        // The wait polls until onSuccess has stored the feed; a failure throws from the callback
        // instead.
        Waits.until("the feed", () -> result.get() != null);
        List<NewsEntity> list = new ArrayList<>();
        for (ReadItem item : result.get().getArticles()) {
            // Items of type 3 and anything that is not a NewsEntity are dropped. The indexes 0 to
            // 6 that tests use therefore count only the remaining articles.
            if (item instanceof NewsEntity && ((NewsEntity) item).getType() != 3) {
                list.add((NewsEntity) item);
            }
        }
        return list;
    }

    /** The detail page started with the intent a tap on a feed row sends. */
    static ActivityController<ReadDetailActivity> openDetail(NewsEntity news) {
        // the feed's host activity (MainActivity) starts it; any activity context starts the same intent
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // gotoActivity only records the start on the shadow. The intent is popped and run as a
        // real activity, so the detail sees exactly what a feed tap passes, including
        // ReadSource.Channel.
        ReadDetailActivity.gotoActivity(host, news, ReadSource.Channel);
        Intent intent = Launcher.nextStarted();
        ActivityController<ReadDetailActivity> detail = Robolectric.buildActivity(ReadDetailActivity.class, intent).setup();
        // Idling runs work posted during setup before the caller inspects the page.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** Waits for the page's WebView to be asked for a URL through the in-app server. */
    static String localArticleUrl(ReadDetailActivity detail) {
        final WebView webView = (WebView) detail.findViewById(R.id.webview_read_detail);
        // The wait ends only once the last non-script load points at the local server, so earlier
        // loads elsewhere do not satisfy it.
        Waits.until("the article load", () -> loadedUrl(webView) != null && loadedUrl(webView).startsWith("http://localhost:"));
        return loadedUrl(webView);
    }

    /** The last page the WebView was asked to load (scripts run through loadUrl do not count). */
    private static String loadedUrl(WebView webView) {
        // Scans from the newest entry backwards, skipping javascript: URLs. For example, [page,
        // javascript:a(), javascript:b()] yields page, and a list that is empty or holds only
        // scripts yields null.
        List<String> urls = ((PageLoads) shadowOf(webView)).urls;
        for (int i = urls.size() - 1; i >= 0; i--) {
            if (!urls.get(i).startsWith("javascript:")) {
                return urls.get(i);
            }
        }
        return null;
    }

    /** Robolectric's WebView, keeping every URL it was asked to load. */
    @Implements(WebView.class)
    public static class PageLoads extends ShadowWebView {
        /**
         * A copy-on-write list lets loadedUrl iterate while loadUrl appends, without a
         * ConcurrentModificationException.
         */
        final List<String> urls = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, java.util.Map<String, String> headers) {
            // The URL is recorded first, then the default shadow behaviour is kept by calling
            // super.
            urls.add(url);
            super.loadUrl(url, headers);
        }
    }

    /** GET from a plain thread, as the WebView would, while the main looper runs. */
    static String get(final String url) {
        final AtomicReference<String> body = new AtomicReference<>();
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so a 3xx comes back as the code, a space and the
                // Location header, and callers can check where the server points.
                c.setInstanceFollowRedirects(false);
                int code = c.getResponseCode();
                if (code >= 300) {
                    body.set(code + " " + c.getHeaderField("Location"));
                } else {
                    try (InputStream in = c.getInputStream()) {
                        // The body is decoded as UTF-8 whatever its type, so binary bodies come
                        // back with their invalid bytes replaced.
                        body.set(new String(IOUtils.toByteArray(in), "UTF-8"));
                    }
                }
            } catch (Exception e) {
                // Any failure, including a refused connection, becomes a string starting with
                // ERROR. The wait then ends, and the caller's assertion fails with the error in
                // its message.
                body.set("ERROR " + e);
            }
        }).start();
        Waits.until("GET " + url, () -> body.get() != null);
        return body.get();
    }

    static void install(String pkg) {
        // Registers a minimal package so the package manager reports it installed; the share tests
        // install packages this way before opening the sheet.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The row of a list or grid that shows this text, or null. */
    static View rowWithText(View view, String text) {
        // Only a shown TextView with exactly equal text counts. From it the parent chain is
        // climbed to the direct child of an AbsListView. If no AbsListView lies above, null is
        // returned and the search goes on in the remaining branches.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            View v = view;
            while (v.getParent() instanceof View && !(v.getParent() instanceof AbsListView)) {
                v = (View) v.getParent();
            }
            return v.getParent() instanceof AbsListView ? v : null;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the first matching row wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap (down, up) on the row of a list or grid that shows this text. */
    static void tap(View root, String text) {
        View row = rowWithText(root, text);
        assertNotNull("a row showing " + text, row);
        // Both events share the down time t, with the up stamped 50 ms later. They are dispatched
        // to the row at (1, 1), and idling then runs whatever the handling posted.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A click on the menu item that shows this text. */
    static void clickItem(View root, String text) {
        View v = viewWithText(root, text);
        assertNotNull("an item showing " + text, v);
        // The matching text view often has no listener itself, so the loop climbs to the first
        // ancestor that has one. If none has one, the climb ends in an exception once it leaves
        // the view tree.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike rowWithText, this ignores whether the view is shown and returns the TextView itself.
     */
    static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> texts(View view, List<String> out) {
        // Only the view's own visibility is checked, not its parents', so texts inside a hidden
        // parent are still collected, in depth-first order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static PopupWindow latestPopup() {
        // Robolectric keeps the last PopupWindow the application showed; tests read their menus
        // and popups from it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** As a fresh process: ClickUtils keeps no last tap. */
    static void forgetLastTap() {
        try {
            // The field is static, so it is set with a null receiver; a wrong name or type fails
            // with an AssertionError.
            Field lastClick = ClickUtils.class.getDeclaredField("lastClickTime");
            lastClick.setAccessible(true);
            lastClick.set(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app refuses taps within 1.8 s of the last one (ClickUtils); a reader waits that long. */
    static void pauseBetweenTaps() {
        try {
            // 1900 ms leaves a 100 ms margin over the 1.8 s window, and a real sleep is used
            // because the window is measured on the wall clock.
            Thread.sleep(1900);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity started (by anyone) of this class. */
    static Intent waitStarted(final Class<?> cls) {
        final AtomicReference<Intent> found = new AtomicReference<>();
        // The label includes the latest toast as of this call, to help explain a timeout.
        Waits.until("a started " + cls.getSimpleName() + " (toast: " + ShadowToast.getTextOfLatestToast() + ")", () -> {
            Intent i;
            // Every queued start is drained and the last one of the class is kept. Starts of other
            // classes are discarded, so a later waitStarted for them will not find them.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found.set(i);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static List<NewsEntity> withImages(int n) {
        List<NewsEntity> list = new ArrayList<>();
        // Fetches the feed afresh on each call and keeps only articles with exactly n images;
        // articles with null image lists are skipped.
        for (NewsEntity e : feedArticles()) {
            if (e.getImageList() != null && e.getImageList().size() == n) {
                list.add(e);
            }
        }
        return list;
    }

    /** The read flag of the article's row, as the feed shows it. */
    static boolean isRead(String link) {
        // Looks up the article row by the MD5 of the link; a missing row counts as unread.
        try (Cursor c = AppDatabase.getSession().query("article", new String[]{"readState"}, "md5=?",
                new String[]{HashUtils.md5(link)}, null, null, null)) {
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    static int port(String localUrl) {
        // Takes the digits between "localhost:" and the next slash: a local URL with port 8123 and
        // any path gives 8123. A URL with no slash after the port does not match, and parseInt
        // then fails on the whole string.
        return Integer.parseInt(localUrl.replaceFirst("http://localhost:(\\d+)/.*", "$1"));
    }

    static List<Integer> actions(String kind) {
        List<Integer> list = new java.util.ArrayList<>();
        // Returns the action of each recorded request of that kind, in recorded order; a request
        // without an action contributes null.
        for (JSONObject o : StubServer.recorded(kind)) {
            list.add(o.getInteger("action"));
        }
        return list;
    }

    // ------------------------------------------------------------------ detail

    @Test
    public void feedTapOpensArticleThroughLocalServerAndReportsReadingTime() {
        // Index 1 of the filtered feed.
        final NewsEntity news = feedArticles().get(1);
        ActivityController<ReadDetailActivity> controller = openDetail(news);
        String local = localArticleUrl(controller.get());
        // Only the feed's host prefix changes: it is replaced by the local server's host and port,
        // and the rest of the open link is kept.
        assertEquals(news.getOpenLink().replace("http://sa.example/", "http://localhost:" + port(local) + "/"), local);

        // the in-app server fetches the article from the stand-in, caches it and points its images at itself
        String page = get(local);
        assertTrue(page, page.contains(news.getTitle()));
        // Image sources in the served page are rewritten to the server's dllocalimg route on the
        // same port.
        assertTrue(page, page.contains("data-src=\"http://localhost:" + port(local) + "/dllocalimg/news/"));
        // The article's hash appears as data-sid right before the comment-writing element, the
        // same hash later used as the comment sid.
        assertTrue(page, page.contains("data-sid=\"" + HashUtils.hash(news.getLink()) + "\"><span class=\"js-write-comment\">"));
        assertTrue(OfflineProviders.getArticleStore().isCached(news.getOpenLink()));

        // read and in the history
        Waits.until("the history record", () -> ReadHistoryDao.isRecorded(news.getLink()));
        // The feed's row for this link must now be flagged as read in the article table.
        assertTrue(isRead(news.getLink()));

        // leaving reports the reading time
        controller.pause().stop().destroy();
        // The report is found by its action 8 rather than by position, since other useract reports
        // may come before it.
        Waits.until("the reading time report", () -> actions("useract").contains(8));
        JSONObject report = StubServer.recorded("useract").get(actions("useract").indexOf(8));
        assertEquals(news.getLink(), report.getString("target_link"));
        assertTrue(report.containsKey("duration"));
    }

    // ------------------------------------------------------------------ offline

    @Test
    public void localServerServesResourcesImagesAndCachedArticles() throws Exception {
        // onBind(null) returns the service's binder; rewriting the feed host prefix gives a local
        // URL, and its port gives the base for every route below.
        String base = "http://localhost:" + port(((ReadHttpService.LocalUrlBinder) service.get().onBind(null))
                .rewriteUrl("http://sa.example/")) + "/";

        // the asset copy until the pack is synced, then the changed file from the stand-in
        String asset = IOUtils.toString(RuntimeEnvironment.getApplication().getAssets().open("resource/js/article.js"), "UTF-8");
        // Before any update the served script must equal the bundled asset exactly.
        assertEquals(asset, get(base + "wxpage/js/article.js"));
        String changed = "/* v2 */ window.Chapter = {};\n";
        // Changing the server's resource data and calling update() makes the served script change;
        // the wait polls because the update is not expected to be instant.
        StubServer.data().getJSONObject("resources").put("js/article.js", changed);
        OfflineProviders.getResourceStore().update();
        Waits.until("the changed script", () -> changed.equals(get(base + "wxpage/js/article.js")));

        // the api route proxies to the site
        assertTrue(get(base + "wxpage/api/health_course.php?go=fetchCourseList&page=1").contains("\"status\":0"));

        // an article image through the image cache
        String png = get(base + "dllocalimg/news/1_1.png?dlrdomain=img.example");
        // The bytes are decoded as UTF-8, so a PNG's first signature byte, which is not valid
        // UTF-8, becomes U+FFFD, followed by the letters PNG.
        assertTrue(png, png.startsWith("\uFFFDPNG"));

        // the page prefetched from the feed is served from the cache, even with the stand-in gone
        NewsEntity news = feedArticles().get(4);
        // The call passes false and no callback, so completion is observed by polling the article
        // store.
        OfflineProviders.getFetcher().fetch(RuntimeEnvironment.getApplication(), news.getOpenLink(), false, null);
        Waits.until("the prefetch", () -> OfflineProviders.getArticleStore().isCached(news.getOpenLink()));
        String local = news.getOpenLink().replace("http://sa.example/", base);
        // The server is stopped only around the final GET and restarted in finally, so later tests
        // in the class still find it even if the assertion fails.
        StubServer.stop();
        try {
            assertTrue(get(local).contains(news.getTitle()));
        } finally {
            StubServer.start();
        }
    }

    // ------------------------------------------------------------------ collect

    @Test
    public void collectStoresReportsOffersShareAndSecondTapRemoves() {
        NewsEntity news = feedArticles().get(0);
        ReadDetailActivity detail = openDetail(news).get();
        View collect = detail.findViewById(R.id.btn_read_detail_collect);
        // The button starts unselected because setUp opened a fresh database.
        assertFalse(collect.isSelected());

        collect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(collect.isSelected());
        assertTrue(CollectDao.isCollected(news.getLink()));
        Waits.until("the collect report", () -> actions("useract").contains(3));
        // reset cleared the recordings, so entry 0 is this test's collect report, and it carries
        // the open link.
        assertEquals(news.getOpenLink(), StubServer.recorded("useract").get(0).getString("openlink"));
        // the popup offers to share
        PopupWindow popup = latestPopup();
        // Collecting shows a popup whose share button opens the share sheet.
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        // The sheet is dismissed before the second collect tap.
        ShadowDialog.getLatestDialog().dismiss();

        collect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(collect.isSelected());
        assertFalse(CollectDao.isCollected(news.getLink()));
        assertEquals(string(R.string.read_detail_collect_cancel), ShadowToast.getTextOfLatestToast());
        // The wait needs a second action-3 report: the last index of 3 must be later than the
        // first.
        Waits.until("the second collect report", () -> actions("useract").lastIndexOf(3) > actions("useract").indexOf(3));
    }

    // ------------------------------------------------------------------ share

    @Test
    public void shareSheetListsInstalledClientsCopiesTinyLinkAndSharesToWechat() {
        // Only these two packages are installed, which decides which platforms the sheet lists.
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        NewsEntity news = feedArticles().get(2);
        ReadDetailActivity detail = openDetail(news).get();

        detail.findViewById(R.id.btn_read_detail_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Titles are read from the sheet's grid only, in layout order.
        List<String> titles = texts(sheet.findViewById(R.id.gridview_share_dlg), new ArrayList<>());
        for (String name : new String[]{"wechat", "moments", "qq", "qzone"}) {
            assertTrue(titles.toString(), titles.contains(title(name)));
        }
        // The "weibo" item is absent here because its package was not installed in this test.
        assertFalse(titles.contains(title("weibo")));
        // The copy item comes last in the grid.
        assertEquals(string(R.string.share_tab_copy), titles.get(titles.size() - 1));
        // Opening the sheet sends an action-6 report.
        Waits.until("the share report", () -> actions("useract").contains(6));

        // copy link: a tiny link from the stand-in
        tap(sheet.findViewById(R.id.gridview_share_dlg), string(R.string.share_tab_copy));
        final ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Activity.CLIPBOARD_SERVICE);
        // The clipboard must hold a link with the server's tiny-link prefix, and a recorded tiny
        // request shows the server was asked for it.
        Waits.until("the tiny link", () -> clipboard.getText() != null && clipboard.getText().toString().startsWith("http://sa.example/t/"));
        assertFalse(StubServer.recorded("tiny").isEmpty());

        // WeChat: the client answers through WXEntryActivity, and the article enters the share history
        Robolectric.buildActivity(WXEntryActivity.class, shareToWechat(detail)).setup();
        Waits.until("the share history", () -> ShareHistoryDb.exists(news.getLink()));
        // A successful answer shows the share-success toast.
        assertEquals(string(R.string.share_success), ShadowToast.getTextOfLatestToast());

        // A running WXEntryActivity handles the answer that reaches it next: cancelled, then shared.
        ShareHistoryDb.clearAll();
        // clientAnswer is static, so it is restored in finally; otherwise every later answer would
        // also be a cancel.
        WXAPIFactory.clientAnswer = BaseResp.ErrCode.ERR_USER_CANCEL;
        ActivityController<WXEntryActivity> callback;
        try {
            callback = Robolectric.buildActivity(WXEntryActivity.class, shareToWechat(detail)).setup();
        } finally {
            WXAPIFactory.clientAnswer = BaseResp.ErrCode.ERR_OK;
        }
        // A cancelled answer leaves no history entry.
        assertFalse(ShareHistoryDb.exists(news.getLink()));
        // newIntent hands the next answer, with clientAnswer back to success, to the same running
        // activity.
        callback.newIntent(shareToWechat(detail));
        Waits.until("the share history after the second answer", () -> ShareHistoryDb.exists(news.getLink()));
    }

    private static Intent shareToWechat(ReadDetailActivity detail) {
        // The share button was tapped moments before, so the tap window is waited out first; the
        // helper then opens the sheet, taps the "wechat" item and returns the WXEntryActivity
        // start.
        pauseBetweenTaps();
        detail.findViewById(R.id.btn_read_detail_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.gridview_share_dlg), title("wechat"));
        return waitStarted(WXEntryActivity.class);
    }

    @Test
    public void shareSheetSharesToMomentsQqQzoneAndWeibo() {
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        install("com.sina.weibo");
        // The first article with exactly one image is used for all four platforms.
        NewsEntity news = withImages(1).get(0);
        ActivityController<ReadDetailActivity> detail = openDetail(news);
        for (String name : new String[]{"moments", "qq", "qzone", "weibo"}) {
            // Each round starts with an empty history, no toast and no remembered tap, so the
            // waits see only this round's results and the taps are not refused.
            ShareHistoryDb.clearAll();
            ShadowToast.reset();
            forgetLastTap();
            detail.get().findViewById(R.id.btn_read_detail_share).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.gridview_share_dlg), title(name));
            // "moments" answers through WXEntryActivity, "weibo" through SinaEntryActivity, and
            // "qq" and "qzone" need no extra activity here.
            if (name.equals("moments")) {
                Robolectric.buildActivity(WXEntryActivity.class, waitStarted(WXEntryActivity.class)).setup();
            } else if (name.equals("weibo")) {
                // the platform opens SinaEntryActivity, whose request the client answers by starting it again
                ActivityController<SinaEntryActivity> entry = Robolectric.buildActivity(SinaEntryActivity.class,
                        waitStarted(SinaEntryActivity.class)).setup();
                // The second start of SinaEntryActivity is delivered as a new intent, after which
                // the entry must finish.
                entry.newIntent(waitStarted(SinaEntryActivity.class));
                assertTrue(entry.get().isFinishing());
            }
            // Both the history entry and the success toast must appear before the next round
            // clears them.
            Waits.until(name + " in the share history", () -> ShareHistoryDb.exists(news.getLink()));
            Waits.until(name + " reported", () -> string(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    private static String title(String platform) {
        // Sheet items are looked up by the title each platform's ShareIconItem carries, not by a
        // fixed string.
        return ((ShareIconItem) ShareSDK.getPlatform(platform).getSettings().getAttachUIObject()).getTitle();
    }

    // ------------------------------------------------------------------ menu

    @Test
    public void menuSetsFontSizeMarksNotInterestedAndOpensReport() {
        // Index 5 of the filtered feed.
        NewsEntity news = feedArticles().get(5);
        ReadDetailActivity detail = openDetail(news).get();
        WebView webView = (WebView) detail.findViewById(R.id.webview_read_detail);
        View more = detail.findViewById(R.id.btn_read_detail_more);

        more.performClick();
        // The menu is a popup; clickItem climbs from the item's text to its clickable parent.
        clickItem(latestPopup().getContentView(), string(R.string.read_detail_font_resize));
        SeekBar bar = (SeekBar) detail.findViewById(R.id.seekbar);
        // Setting the progress alone is not treated as a choice; the stop-tracking callback is
        // invoked by hand. With progress 100 the test expects font size 5 to be stored and a text
        // zoom of 130.
        bar.setProgress(100);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, AppPrefs.getInstance().getArticleContentFontSize());
        assertEquals(130, webView.getSettings().getTextZoom());
        // the next article opens at the saved size
        WebView next = (WebView) openDetail(feedArticles().get(6)).get().findViewById(R.id.webview_read_detail);
        // The page opened afterwards reads the stored size when it is created.
        assertEquals(130, next.getSettings().getTextZoom());

        more.performClick();
        clickItem(latestPopup().getContentView(), string(R.string.read_detail_no_like));
        // Choosing the dislike item shows a toast, records the article in ReadRecordStore and
        // sends an action-2 report.
        assertEquals(string(R.string.read_detail_reduce_content), ShadowToast.getTextOfLatestToast());
        assertTrue(ReadRecordStore.getInstance().getRecords().contains(news));
        Waits.until("the dislike report", () -> actions("useract").contains(2));

        more.performClick();
        clickItem(latestPopup().getContentView(), string(R.string.read_detail_top_off));
        // The report item starts ReportActivity, which is run as a real activity.
        Intent report = waitStarted(ReportActivity.class);
        ReportActivity page = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        String url = loadedUrl((WebView) page.findViewById(R.id.webview));
        // The report page loads the article's pure URL, and fetching that URL directly must return
        // the article.
        assertEquals(UrlConfig.getPureUrl(news.getLink()), url);
        assertTrue(get(url).contains(news.getTitle()));
    }

    // ------------------------------------------------------------------ comments

    @Test
    public void commentAfterWechatSignInKeepsItsArticleAndCounts() throws Exception {
        install("com.tencent.mm");
        NewsEntity news = feedArticles().get(3);
        ReadDetailActivity detail = openDetail(news).get();
        // sid is the hash of the link; the comment URLs and the editor intent are keyed by it.
        String sid = HashUtils.hash(news.getLink());
        TextView count = (TextView) detail.findViewById(R.id.tv_read_detail_comment_count);
        // The count is hidden before any comment exists, and it becomes visible once the first one
        // is added.
        assertEquals(View.GONE, count.getVisibility());

        // the comment button opens the all-comments page of this article
        detail.findViewById(R.id.btn_read_detail_comment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 of the pager holds the comments.
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.vp_read_detail)).getCurrentItem());
        WebView comments = (WebView) detail.findViewById(R.id.webview_read_comment_all);
        // The comments WebView loads the all-comments URL for this sid.
        assertEquals(UrlConfig.getCommentsUrl(sid), loadedUrl(comments));

        // the page's script asks to write: not signed in, so the sign-in page comes first
        ((JSInvoker) shadowOf(comments).getJavascriptInterface("JSInvoker"))
                .weixin_openSubmitComment("{\"sid\":\"" + sid + "\"}");
        // No account is signed in after setUp, so the script's request starts the sign-in page for
        // a result.
        ShadowActivity.IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(CommentLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        CommentLoginActivity loginPage = Robolectric.buildActivity(CommentLoginActivity.class, login.intent).setup().get();
        loginPage.findViewById(R.id.fl_read_comment_login).performClick();
        // Tapping the sign-in row starts WXEntryActivity, which is run so that its answer
        // completes the sign-in.
        Robolectric.buildActivity(WXEntryActivity.class, waitStarted(WXEntryActivity.class)).setup();
        Waits.until("the sign-in", loginPage::isFinishing);
        // Robolectric does not deliver activity results by itself, so the sign-in page's result is
        // handed to the detail page by hand.
        shadowOf(detail).receiveResult(login.intent, shadowOf(loginPage).getResultCode(), shadowOf(loginPage).getResultIntent());

        // the editor opens for the same article
        Waits.until("the editor", () -> shadowOf(detail).peekNextStartedActivityForResult() != null && CommentWriteActivity.class
                .getName().equals(shadowOf(detail).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        ShadowActivity.IntentForResult write = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(CommentWriteActivity.class.getName(), write.intent.getComponent().getClassName());
        // The editor is keyed by the same sid the script sent.
        assertEquals(sid, write.intent.getStringExtra("sid"));
        CommentWriteActivity editor = Robolectric.buildActivity(CommentWriteActivity.class, write.intent).setup().get();
        EditText edit = (EditText) editor.findViewById(R.id.edit_read_comment_write);
        // The text is 2001 copies of one character, one over the limit of 2000 the toast names.
        edit.setText(new String(new char[2001]).replace('\0', '好'));
        assertEquals(editor.getString(R.string.read_comment_input_too_long_tip, "2000"), ShadowToast.getTextOfLatestToast());
        edit.setText("写得真好");
        editor.findViewById(R.id.iv_read_comment_write_face).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(latestPopup().isShowing());
        ((ViewGroup) ((ViewGroup) latestPopup().getContentView().findViewById(R.id.gv_read_comment_face)).getChildAt(0))
                .findViewById(R.id.iv_comment_face_list).performClick();
        // Tapping the first face in the grid adds to the text, so it grows past the four typed
        // characters.
        assertTrue(edit.getText().length() > "写得真好".length());
        editor.findViewById(R.id.btn_read_comment_write_submit).performClick();
        Waits.until("the submit", editor::isFinishing);
        // The editor's result is delivered by hand, as with sign-in, and it drives the count
        // update.
        shadowOf(detail).receiveResult(write.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // One comment makes the count read 1 and become visible.
        Waits.until("the new count", () -> "1".equals(count.getText().toString()) && count.getVisibility() == View.VISIBLE);

        // the all-comments page lists it; its reply button asks to reply, and the reply is listed, marked
        Matcher listed = Pattern.compile("data-topic-id=\"(\\d+)\" data-reply-id=\"(\\d+)\" data-nickname=\"([^\"]*)\"><b>[^<]*</b>：[^<]*写得真好")
                .matcher(get(UrlConfig.getCommentsUrl(sid)));
        // Groups 1 to 3 capture the topic id, reply id and nickname the page puts on the comment;
        // they are sent back below as the reply's target.
        assertTrue(listed.find());
        Thread.sleep(1800); // ClickUtils takes taps on the wall clock's 1.8 s apart
        ((JSInvoker) shadowOf(comments).getJavascriptInterface("JSInvoker")).weixin_replyComment("{\"topicId\":"
                + listed.group(1) + ",\"replyId\":" + listed.group(2) + ",\"replyNickname\":\"" + listed.group(3) + "\"}");
        Intent reply = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The reply editor carries the reply id as a long extra.
        assertEquals(Long.parseLong(listed.group(2)), reply.getLongExtra("replyid", 0));
        CommentWriteActivity replyEditor = Robolectric.buildActivity(CommentWriteActivity.class, reply).setup().get();
        ((EditText) replyEditor.findViewById(R.id.edit_read_comment_write)).setText("同意");
        replyEditor.findViewById(R.id.btn_read_comment_write_submit).performClick();
        Waits.until("the reply", replyEditor::isFinishing);
        shadowOf(detail).receiveResult(reply, shadowOf(replyEditor).getResultCode(), shadowOf(replyEditor).getResultIntent());
        // The comment plus its reply make a count of 2.
        Waits.until("the count of two", () -> "2".equals(count.getText().toString()));
        String all = get(UrlConfig.getCommentsUrl(sid));
        // The listed reply shows the reply marker and names the nickname it answers.
        assertTrue(all, all.contains("\"js-reply-comment reply\"") && all.contains(" 回复 <b>" + listed.group(3) + "</b>：同意"));
    }

    // ------------------------------------------------------------------ image viewer

    @Test
    public void bridgeImageListOpensViewerWithCounterAndSave() {
        // The first article with exactly three images.
        NewsEntity news = withImages(3).get(0);
        ReadDetailActivity detail = openDetail(news).get();
        String local = localArticleUrl(detail);
        WebView webView = (WebView) detail.findViewById(R.id.webview_read_detail);
        // Each image URL is rewritten to the local dllocalimg route, with the original host passed
        // in dlrdomain.
        String prefix = "http://localhost:" + port(local) + "/dllocalimg";
        StringBuilder array = new StringBuilder();
        for (String img : news.getImageList()) {
            array.append(array.length() == 0 ? "" : ",").append('"')
                    .append(img.replace("http://img.example", prefix) + "?dlrdomain=img.example").append('"');
        }
        ((JSInvoker) shadowOf(webView).getJavascriptInterface("JSInvoker"))
                .weixin_openImageList("{\"index\":1,\"array\":[" + array + "]}");
        Intent intent = waitStarted(DetailPreViewActivity.class);
        // The viewer receives the original remote URLs, not the local ones the bridge was given.
        assertEquals(news.getImageList(), intent.getStringArrayListExtra(DetailPreViewActivity.PREVIEW_IMAGE_KEY));

        DetailPreViewActivity viewer = Robolectric.buildActivity(DetailPreViewActivity.class, intent).setup().get();
        TextView counter = (TextView) viewer.findViewById(R.id.tv_read_zoom_number);
        // Index 1 shows as 2/3: the counter is one-based, out of three images.
        assertEquals("2/3", counter.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.vp_read_zoom_image_detail_viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving to page 2 updates the counter to 3/3.
        assertEquals("3/3", counter.getText().toString());

        final View save = viewer.findViewById(R.id.tv_read_zoom_download);
        // The saved file is named by the MD5 of the third image's URL plus .jpg, inside the image
        // directory.
        final String saved = FileUtils.getImageDir() + HashUtils.md5(news.getImageList().get(2)) + ".jpg";
        Waits.until("the saved image", () -> {
            // The click is repeated on every poll until that file exists.
            save.performClick();
            return new File(saved).exists();
        });
        assertEquals(string(R.string.download_sucess_tips), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ web pages

    @Test
    public void commonWebPageTakesTitleRefreshesAndShares() {
        // A direct article link built from the first article's id.
        String url = "http://mp.example/s?id=" + StubServer.data().getJSONArray("articles").getJSONObject(0).getIntValue("id");
        ReadCommonWebActivity.gotoActivity(Robolectric.buildActivity(Activity.class).setup().get(), url);
        ReadCommonWebActivity page = Robolectric.buildActivity(ReadCommonWebActivity.class,
                waitStarted(ReadCommonWebActivity.class)).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webview_read_detail);
        // The page loads the URL as given, not through the local server.
        assertEquals(url, loadedUrl(webView));
        // The title is pushed through the page's chrome client, as if the WebView had received it.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "网页标题");
        assertTrue(texts(page.findViewById(R.id.titlebar), new ArrayList<>()).contains("网页标题"));

        TitleBar<?, ?, ?> bar = (TitleBar<?, ?, ?>) page.findViewById(R.id.titlebar);
        bar.getViewRight().performClick();
        clickItem(latestPopup().getContentView(), string(R.string.refresh));
        // Choosing refresh reloads the WebView exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        bar.getViewRight().performClick();
        clickItem(latestPopup().getContentView(), string(R.string.share));
        // Choosing share from the same menu opens the share sheet.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void webActivityTitleFromExtraOrPageErrorViewAndBridge() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A title passed in the extra must win over the title the page reports.
        WebActivity.gotoActivity(host, string(R.string.feedback), UrlConfig.getFeedbackUrl());
        WebActivity feedback = Robolectric.buildActivity(WebActivity.class, waitStarted(WebActivity.class)).setup().get();
        WebView webView = (WebView) feedback.findViewById(R.id.webview);
        assertEquals(UrlConfig.getFeedbackUrl(), loadedUrl(webView));
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "别的标题");
        assertTrue(texts(feedback.findViewById(R.id.titlebar), new ArrayList<>()).contains(string(R.string.feedback)));

        // With a null title, the page's own title is shown instead.
        WebActivity.gotoActivity(host, null, UrlConfig.getCommentsUrl("x"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, waitStarted(WebActivity.class)).setup().get();
        webView = (WebView) page.findViewById(R.id.webview);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "全部评论");
        assertTrue(texts(page.findViewById(R.id.titlebar), new ArrayList<>()).contains("全部评论"));
        // a failed load shows the network error view
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", loadedUrl(webView));
        // idleFor advances the main looper by one second, running delayed tasks due in that time,
        // before the error page is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(((ErrorPageWebView) webView).isShowErrorPage());
        // the page's script closes it through the bridge
        ((JSInvoker) shadowOf(webView).getJavascriptInterface("JSInvoker")).finishPage();
        shadowOf(Looper.getMainLooper()).idle();
        // The bridge's finishPage closes the activity.
        assertTrue(page.isFinishing());
    }

    // ------------------------------------------------------------------ channel page

    @Test
    public void channelPageListsItsArticlesPrefetchesAndOpensDetail() {
        // Channel 13 with a display name, as the channel page receives it.
        ChannelEntity channel = new ChannelEntity(13, 0);
        channel.setName("母婴");
        ReadChannelActivity.gotoActivity(Robolectric.buildActivity(Activity.class).setup().get(), channel);
        final ReadChannelActivity page = Robolectric.buildActivity(ReadChannelActivity.class,
                waitStarted(ReadChannelActivity.class)).setup().get();
        final List<String> titles = new ArrayList<>();
        for (Object o : StubServer.data().getJSONArray("articles")) {
            JSONObject a = (JSONObject) o;
            // The expected titles are the server's channel-13 articles, leaving out type 3 as the
            // feed does.
            if (a.getIntValue("channel") == 13 && a.getIntValue("type") != 3) {
                titles.add(a.getString("title"));
            }
        }
        final AbsListView list = (AbsListView) page.findViewById(R.id.lv_chancel_read_news);
        // The wait needs more than one adapter item and more than one laid-out child, so the list
        // is both loaded and drawn.
        Waits.until("the channel's articles", () -> list.getAdapter().getCount() > 1 && list.getChildCount() > 1);
        // Every adapter item except the last must be one of the expected titles.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            assertTrue(titles.contains(((NewsEntity) list.getAdapter().getItem(i)).getTitle()));
        }

        list.getChildAt(0).performClick();
        Intent intent = waitStarted(ReadDetailActivity.class);
        NewsEntity news = (NewsEntity) intent.getSerializableExtra(ReadDetailActivity.INTENT_KEY_NEWSENTITY);
        // The detail receives the first row's article, opened with the Channel source.
        assertEquals(list.getAdapter().getItem(0), news);
        assertEquals(ReadSource.Channel.ordinal(), intent.getIntExtra(ReadDetailActivity.INTENT_KEY_FROM, -1));
        // The wait ends once that article is in the article store.
        Waits.until("the prefetch", () -> OfflineProviders.getArticleStore().isCached(news.getOpenLink()));
    }
}
