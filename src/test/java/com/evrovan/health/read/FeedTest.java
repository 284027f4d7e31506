/*
 * Robolectric tests that drive the main screen's news feed against a local stub server and check
 * what it shows, requests and stores. Each test starts from emptied tables, a reset stub server
 * and a cleared ReadDataManager singleton, then builds MainActivity and polls with Waits.until
 * until the asynchronous loads land. The helpers read state back from the UI: the fragment for a
 * channel id, the adapter's items, the channel bar and grid names. They also feed synthetic
 * MotionEvents for pulls, drags and swipes. Requests are checked through
 * StubServer.recorded(kind), and stored data through the DAO queries.
 */
package com.evrovan.health.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.BaseFragment;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.base.widget.ChannelView;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.ptr.PullToRefreshListView;
import com.evrovan.health.config.ConfigCallback;
import com.evrovan.health.config.ConfigManager;
import com.evrovan.health.read.activity.ChooseCityActivity;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.adapter.ChooseCityListAdapter;
import com.evrovan.health.read.adapter.NewsAdapter;
import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.cache.CityHistoryDao;
import com.evrovan.health.read.cache.NewsCacheDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.ReadItem;
import com.evrovan.health.read.entity.SubjectItem;
import com.evrovan.health.read.fragment.ReadNewsFragment;
import com.evrovan.health.search.RecommandWordStore;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The news tab (Main's first tab): feed, channels, city, and the no-network error view. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Channel names expected in the bar on a fresh install, in order; the tests compare it with
     * bar(), gridNames() and the stored channel count.
     */
    private static final List<String> DEFAULT_BAR = Arrays.asList("头条", "推荐", "深圳", "养生", "饮食", "运动");

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; freshInstall starts it again because several tests stop it
        // part-way through.
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after every test, so a test that left the server stopped still ends here.
        StubServer.stop();
    }

    /** A fresh install: no channels or articles stored, nothing in memory, the server knows no one. */
    @Before
    public void freshInstall() throws Exception {
        // Needed before each test: the first and last tests call StubServer.stop(), and without
        // this restart the next test would run with no network.
        StubServer.start();
        // Reset before each test, since later assertions count recorded requests and read the last
        // one of each kind with last().
        StubServer.reset();
        // Empties the stored channel, article and chosen-city tables so every DAO query starts
        // from nothing.
        for (String table : new String[]{"weixin_channel", "news_weixin", "usually_choosed_city"}) {
            AppDatabase.getInstance().deleteRows(table, null, null);
        }
        AppPrefs.getInstance().setFlagIsChannelDataUpload(true);
        // Clears the in-memory singleton too, otherwise lists loaded by the previous test would
        // survive the emptied tables.
        newProcess();
    }

    @After
    public void settle() {
        // Runs after each test, including failed ones, before the next freshInstall.
        Waits.settle();
    }

    @Test
    public void feedLoadsPagesCachesAndShowsFromCacheOnNextStart() throws Exception {
        // the splash screen stores the config (home banner) before Main opens
        Services.getDataService().fetchConfig(1, new ConfigCallback());
        // Main must see the stored home banner at start, otherwise the headlines list gets no
        // header and the banner checks below fail.
        Waits.until("config stored", () -> ConfigManager.getInstance().getHomeBanner() != null);

        // The controller is kept, not just the activity, so the activity can be paused, stopped
        // and destroyed later to simulate a restart.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start.get();
        // Page 1 is the fixed first channel; rows() returns an empty list until its list is
        // visible, so the wait keeps polling rather than throwing.
        Waits.until("first channel's articles", () -> rows(page(main, 1)).size() >= 10);
        assertEquals(DEFAULT_BAR, bar(main));
        boolean listAsked = false;
        // The flag is ORed over every recorded channel request, so it passes if any one of them
        // had no "action" key and asked for the category list.
        for (JSONObject channelReq : StubServer.recorded("channel")) {
            listAsked |= !channelReq.containsKey("action") && channelReq.getBooleanValue("needcatlist");
        }
        assertTrue(listAsked);
        // The first data request must be a refresh (action 1) for channel 1.
        JSONObject dataReq = StubServer.recorded("data").get(0);
        assertEquals(1, dataReq.getIntValue("action"));
        assertEquals(1, dataReq.getJSONObject("channel").getIntValue("id"));

        // rows by type: title, source, read count, time, tag, images; the topic card with its articles and "more"
        ReadNewsFragment headlines = page(main, 1);
        List<ReadItem> items = rows(headlines);
        assertEquals("春季养肝正当时，这几种食物要常吃", items.get(0).getTitle());
        View first = rowView(headlines, items.get(0));
        assertEquals("健康生活周刊", text(first, R.id.tv_read_list_item_source));
        assertTrue(text(first, R.id.tv_read_list_item_readnum).endsWith("阅读"));
        assertEquals("热门", text(first, R.id.tv_read_list_item_tag));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_read_list_item_thumble).getVisibility());
        Waits.until("the row's picture", () -> picture(first, R.id.iv_read_list_item_thumble));
        // Keeps the last SubjectItem in the list; the test expects at least one.
        SubjectItem card = null;
        for (ReadItem item : items) {
            if (item instanceof SubjectItem) {
                card = (SubjectItem) item;
            }
        }
        assertNotNull(card);
        View cardView = rowView(headlines, card);
        assertEquals("春季养生专题", text(cardView, R.id.tv_read_card_title));
        assertEquals(3, card.getArticles().size());
        assertTrue(texts(cardView).contains("查看更多养生文章"));
        NewsEntity twoPics = null;
        // Picks the first item of type 2, whose row layout must carry a third image view.
        for (ReadItem item : items) {
            if (item.getType() == 2 && twoPics == null) {
                twoPics = (NewsEntity) item;
            }
        }
        View morePics = rowView(headlines, twoPics);
        assertNotNull(morePics.findViewById(R.id.iv_read_list_item_3));
        Waits.until("the row's third picture", () -> picture(morePics, R.id.iv_read_list_item_3));
        assertFalse(text(morePics, R.id.tv_read_list_item_time).isEmpty());

        // the home banner heads the fixed channel and can be closed for good
        ListView list = headlines.getRefreshListView().getRefreshableView();
        // The only header is the banner placed from the stored config.
        assertEquals(1, list.getHeaderViewsCount());
        // Scrolls to the top so the header is laid out and its close button can be found.
        list.setSelection(0);
        Waits.until("banner shown", () -> list.findViewById(R.id.iv_read_list_ad_head_close) != null);
        list.findViewById(R.id.iv_read_list_ad_head_close).performClick();
        assertEquals(0, list.getHeaderViewsCount());
        // Closing clears the banner in ConfigManager as well, which is why it stays gone on later
        // starts.
        assertNull(ConfigManager.getInstance().getHomeBanner());

        // a tap opens the article
        rowView(headlines, items.get(0)).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), detail.getComponent().getClassName());
        NewsEntity opened = (NewsEntity) detail.getSerializableExtra(ReadDetailActivity.INTENT_KEY_NEWSENTITY);
        // The detail screen gets the tapped entity as a serializable extra; its link is compared
        // with the tapped item's.
        assertEquals(items.get(0).getLink(), opened.getLink());

        // the channels and the first page are stored; the next start without a network shows them
        Waits.until("channels stored", () -> ChannelDao.getSelectedChannels() != null
                && ChannelDao.getSelectedChannels().size() == DEFAULT_BAR.size());
        // An empty link as the cursor returns the newest cached batch; here that is the 10
        // articles of the first page.
        assertEquals(10, NewsCacheDao.queryNewsAfter(ChannelEntity.createDefault(), "").size());
        start.pause().stop().destroy();
        // Destroying the activity alone would leave ReadDataManager's lists in memory; clearing
        // it, and stopping the server, forces the next start to read from the database.
        newProcess();
        StubServer.stop();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until("cached articles", () -> page(again, 1) != null && rows(page(again, 1)).size() >= 10);
        assertEquals(DEFAULT_BAR, bar(again));
        // Every title seen online must come back from the cache with no network.
        List<String> cachedTitles = titles(rows(page(again, 1)));
        for (ReadItem item : items) {
            assertTrue(item.getTitle(), cachedTitles.contains(item.getTitle()));
        }
    }

    @Test
    public void pullRefreshesAndTheEndLoadsOlderPagesUntilNoMore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until("first channel's articles", () -> rows(page(main, 1)).size() >= 10);
        ReadNewsFragment headlines = page(main, 1);

        // a newer article arrives; pulling the list down asks for it and shows the result banner
        JSONObject fresh = new JSONObject(true);
        fresh.put("id", 199);
        fresh.put("channel", 10);
        fresh.put("type", 0);
        fresh.put("age_min", 1);
        fresh.put("read_num", 100);
        fresh.put("source", "健康生活周刊");
        fresh.put("title", "刚刚发布：春天多喝温水");
        fresh.put("summary", "");
        // Adds a newer article to the server's data; the finally block removes it again even if
        // the wait times out.
        StubServer.data().getJSONArray("articles").add(fresh);
        try {
            // The first load has just happened, so without this pause the pull would hit the 3 s
            // limit and be refused.
            Thread.sleep(3000); // refreshes less than 3 s apart are refused
            pullDown(headlines.getRefreshListView());
            Waits.until("newer article", () -> rows(headlines).get(0).getTitle().equals("刚刚发布：春天多喝温水"));
        } finally {
            StubServer.data().getJSONArray("articles").remove(fresh);
        }
        // A pull-down refresh is sent as action 1, the same as the first load.
        assertEquals(1, last("data").getIntValue("action"));
        TextView banner = (TextView) main.findViewById(R.id.tv_read_list_refersh_result);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner text is the success string formatted with 10.
        assertEquals(main.getString(R.string.read_list_refresh_succ, 10), banner.getText().toString());
        // a second pull within 3 s is refused
        pullDown(headlines.getRefreshListView());
        Waits.until("too often", () -> banner.getText().toString().equals(main.getString(R.string.read_list_refresh_too_often)));

        // reaching the end loads older pages (action 2 from the last item's time) until there are no more
        int before = rows(headlines).size();
        scrollToEnd(headlines);
        // Each older page adds 10 rows to the list.
        Waits.until("second page", () -> rows(headlines).size() == before + 10);
        JSONObject older = last("data");
        // Loading older pages uses action 2.
        assertEquals(2, older.getIntValue("action"));
        scrollToEnd(headlines);
        Waits.until("third page", () -> rows(headlines).size() == before + 20);
        // Request count taken before the last swipe, to prove below that exactly one more data
        // request is made.
        int requests = StubServer.recorded("data").size();
        scrollToEnd(headlines);
        // The third swipe gets no articles; the footer shows the no-more text, one request was
        // made and no rows were added.
        Waits.until("no more", () -> texts(headlines.getRefreshListView())
                .contains(main.getString(R.string.read_list_news_no_more_and_tryrefresh)));
        assertEquals(requests + 1, StubServer.recorded("data").size());
        assertEquals(before + 20, rows(headlines).size());

        // the cache holds every page, newest first, sixteen at a time
        ChannelEntity channel = ChannelEntity.createDefault();
        // Cached pages come back 16 at a time, newest first, so the refreshed article is first.
        ArrayList<ReadItem> cachedFirst = NewsCacheDao.queryNewsAfter(channel, "");
        assertEquals(16, cachedFirst.size());
        assertEquals("刚刚发布：春天多喝温水", cachedFirst.get(0).getTitle());
        // The 16th item's link is the cursor for the next batch, whose first title must not repeat
        // the first batch.
        ArrayList<ReadItem> cachedNext = NewsCacheDao.queryNewsAfter(channel, cachedFirst.get(15).getLink());
        assertFalse(titles(cachedFirst).contains(cachedNext.get(0).getTitle()));
    }

    @Test
    public void channelViewEditsAreSavedAndUploaded() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until("first channel's articles", () -> rows(page(main, 1)).size() >= 10);
        // hot tags become the search page's recommended words
        Waits.until("recommended words", () -> RecommandWordStore.getAll().contains("高血压"));
        // The selected channels must be stored before the grid is opened, since editing starts
        // from them.
        Waits.until("channels stored", () -> ChannelDao.getSelectedChannels() != null
                && ChannelDao.getSelectedChannels().size() == DEFAULT_BAR.size());

        main.findViewById(R.id.btn_read_list_channels).performClick();
        Waits.until("channel view", () -> ChannelView.isExpand());
        ChannelView channelView = (ChannelView) main.findViewById(R.id.widget_main_channel_view);
        GridView grid = (GridView) channelView.findViewById(R.id.grid_read_channel);
        // Waits for layout because the drag below needs real child positions.
        Waits.until("grid laid out", () -> grid.getChildCount() == DEFAULT_BAR.size());
        assertEquals(DEFAULT_BAR, gridNames(grid));

        // edit mode: remove 饮食, drag 运动 to the place of the local channel
        touch(main.findViewById(R.id.tv_read_list_channel_delete_btn));
        assertTrue(ChannelView.isEdit);
        // Child 4 is 饮食 in the default order; its close button removes it.
        grid.getChildAt(4).findViewById(R.id.ll_read_channel_item_close).performClick();
        Waits.until("removed", () -> grid.getAdapter().getCount() == 5);
        Waits.until("hobby removal told", () -> !StubServer.recorded("hobby").isEmpty());
        // Child views must be redrawn before positions are read, or child 4 and child 2 would
        // still be the old views.
        Waits.until("grid redrawn", () -> grid.getChildCount() == 5);
        // After removal the order is 头条 推荐 深圳 养生 运动, so child 4 is 运动 and child 2 is 深圳.
        View from = grid.getChildAt(4);
        View to = grid.getChildAt(2);
        // A long click starts the drag; the move and up events land at the centre of the 深圳 cell,
        // placing 运动 at index 2 and shifting 深圳 and 养生 right.
        grid.getOnItemLongClickListener().onItemLongClick(grid, from, 4, 4);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
                to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, 0));
        List<String> edited = Arrays.asList("头条", "推荐", "运动", "深圳", "养生");
        Waits.until("dragged", () -> gridNames(grid).equals(edited));

        // closing saves the order and selection, uploads it, and the channel bar follows
        main.findViewById(R.id.btn_read_list_channels).performClick();
        Waits.until("bar follows", () -> bar(main).equals(edited));
        // The upload is the channel request with action -1; last() returns null before any channel
        // request is recorded, hence the null check.
        Waits.until("upload", () -> last("channel") != null && last("channel").getIntValue("action") == -1);
        List<Integer> uploaded = new ArrayList<Integer>();
        for (Object o : last("channel").getJSONArray("channel_list")) {
            uploaded.add(((JSONObject) o).getIntValue("id"));
        }
        // Channel ids sent in the edited display order.
        assertEquals(Arrays.asList(1, 3, 12, 2, 10), uploaded);
        Waits.until("saved", () -> names(ChannelDao.getSelectedChannels()).equals(edited));
        // The channel stored with id "11" is recorded as not selected.
        assertEquals(0, ChannelDao.getSelectState("11"));
    }

    @Test
    public void cityChoiceReloadsTheCityChannel() throws Exception {
        // a new install from the launcher: the local channel is the city the phone's address maps to, 深圳,
        // with no local news
        AppPrefs.getInstance().putBoolean("flag_need_show_introduce_page", false);
        Launcher.launch();
        MainActivity main = (MainActivity) Launcher.followStarted();
        Waits.until("bar", () -> bar(main).contains("深圳"));
        clickBar(main, "深圳");
        // Page 2 is the city channel; with no local news its fail view shows instead of the list.
        Waits.until("city page", () -> page(main, 2) != null && page(main, 2).getFailView().getVisibility() == View.VISIBLE);
        // The city channel's request carries subid 440300 for the located city.
        assertEquals(440300, last("data").getJSONObject("channel").getIntValue("subid"));
        ReadNewsFragment city = page(main, 2);
        NetErrorView error = city.getFailView();
        assertEquals(NetErrorView.STYLE_NO_CITY_CHANNEL_DATA, error.getStyle());

        // its button opens the city choice
        error.performRefreshClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChooseCityActivity.class.getName(), request.intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the chooser is built from that intent by
        // hand.
        ChooseCityActivity choose = Robolectric.buildActivity(ChooseCityActivity.class, request.intent).setup().get();
        Waits.until("located city", () -> "深圳".equals(text(choose.getWindow().getDecorView(), R.id.tv_read_city_list_header_current_city)));
        ListView cityList = (ListView) choose.findViewById(R.id.lv_read_choose_city_list);
        // The list has a header row, so adapter positions are one less than list positions.
        ChooseCityListAdapter cities = (ChooseCityListAdapter) ((HeaderViewListAdapter) cityList.getAdapter()).getWrappedAdapter();
        Waits.until("city list", () -> cities.getCount() > 0);
        assertEquals(View.VISIBLE, choose.findViewById(R.id.lsv_read_choose_city_right_letter).getVisibility());
        // touching "B" on the letter bar brings the first B city to the top, below the header row
        View letters = choose.findViewById(R.id.lsv_read_choose_city_right_letter);
        // y is 2.5/27 of the bar's height, the middle of the third of 27 equal slots, which the
        // test expects to be 'B'.
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, letters.getHeight() * 2.5f / 27, 0));
        // Runs the main looper's queued work so the list's selection is applied before reading the
        // first visible position.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The +1 accounts for the header row above the adapter's items.
        assertEquals(cities.getPositionForSection('B') + 1, cityList.getFirstVisiblePosition());
        int beijing = -1;
        // Finds the index of 北京; if it appeared more than once, the last match would be kept.
        for (int i = 0; i < cities.getCount(); i++) {
            if ("北京".equals(cities.getItem(i).getCity())) {
                beijing = i;
            }
        }
        // List position and id are the adapter index plus one for the header row.
        cityList.performItemClick(null, beijing + 1, beijing + 1);
        Waits.until("chosen", () -> choose.isFinishing());
        // The choice is reported to the server as a location request.
        assertEquals(110100, last("location").getIntValue("selected_city_id"));
        // The chosen city heads the stored history.
        assertEquals("北京", CityHistoryDao.getChosenCities().get(0).getCity());
        ShadowActivity chooser = shadowOf(choose);
        assertEquals(Activity.RESULT_OK, chooser.getResultCode());

        // back on the feed the city channel reloads with that city's articles
        shadowOf(main).receiveResult(request.intent, chooser.getResultCode(), chooser.getResultIntent());
        // The city page reloads and shows exactly two articles.
        Waits.until("city articles", () -> rows(page(main, 2)).size() == 2);
        // The bar's third entry, the city channel, now carries the chosen city's name.
        assertEquals("北京", bar(main).get(2));
        assertEquals(110100, last("data").getJSONObject("channel").getIntValue("subid"));
        assertTrue(rows(page(main, 2)).get(0).getTitle().startsWith("北京"));
    }

    @Test
    public void noNetworkShowsTheErrorViewAndItsRetryLoads() throws Exception {
        // Stopped before the activity is built, so the very first channel and feed requests fail.
        StubServer.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NetErrorView error = (NetErrorView) main.findViewById(R.id.failedview_base_loading);
        Waits.until("error view", () -> error.getVisibility() == View.VISIBLE);
        // With no channels stored or loaded, the bar has no entries.
        assertTrue(bar(main).isEmpty());

        StubServer.start();
        // Retry after restarting the server loads channels and the first page, and the error view
        // is hidden.
        error.performRefreshClick();
        Waits.until("articles", () -> page(main, 1) != null && rows(page(main, 1)).size() >= 10);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(DEFAULT_BAR, bar(main));
    }

    // ---------------------------------------------------------------- helpers

    /** A new process: the in-memory channel and article lists start empty. */
    private static void newProcess() throws Exception {
        // Relies on the static field being named "instance"; a rename makes getDeclaredField throw
        // NoSuchFieldException and every test fails in setup.
        Field instance = ReadDataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Returns the most recent recorded request of that kind, or null if none was recorded, which
     * callers in waits must allow for.
     */
    private static JSONObject last(String kind) {
        List<JSONObject> list = StubServer.recorded(kind);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Returns the added ReadNewsFragment whose channel id matches, or null while it does not exist
     * yet, so waits can poll it safely.
     */
    private static ReadNewsFragment page(MainActivity main, int channelId) {
        for (Object f : BaseFragment.getFragments(main.getSupportFragmentManager())) {
            if (f instanceof ReadNewsFragment && ((ReadNewsFragment) f).isAdded()
                    && ((ReadNewsFragment) f).getChannelEntity().getChannelId() == channelId) {
                return (ReadNewsFragment) f;
            }
        }
        return null;
    }

    /** The items the page's list shows (empty while the list is hidden). */
    private static List<ReadItem> rows(ReadNewsFragment page) {
        // Returns an empty list for a missing page or a hidden list, so size checks in waits fail
        // quietly instead of throwing.
        if (page == null || page.getRefreshListView().getVisibility() != View.VISIBLE) {
            return new ArrayList<ReadItem>();
        }
        ListView list = page.getRefreshListView().getRefreshableView();
        // The list's adapter is wrapped because of header and footer views; the project adapter
        // holds the items.
        NewsAdapter adapter = (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<ReadItem> items = new ArrayList<ReadItem>();
        for (ReadItem item : adapter.getList()) {
            // Items of type -1 are left out, so the counts and indexes the tests compare skip
            // them.
            if (item.getType() != -1) {
                items.add(item);
            }
        }
        return items;
    }

    /** Scrolls the item into view and returns its row. */
    private static View rowView(ReadNewsFragment page, ReadItem item) {
        ListView list = page.getRefreshListView().getRefreshableView();
        NewsAdapter adapter = (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Adapter index plus the header count gives the list position; e.g. index 0 with the
        // banner header is position 1.
        int position = adapter.getList().indexOf(item) + list.getHeaderViewsCount();
        list.setSelection(position);
        Waits.until("row shown", () -> list.getFirstVisiblePosition() <= position && list.getLastVisiblePosition() >= position);
        // getChildAt takes an index among the children on screen, hence the subtraction of the
        // first visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<String> titles(List<ReadItem> items) {
        List<String> titles = new ArrayList<String>();
        for (ReadItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /**
     * A null list yields an empty one, so waits on getSelectedChannels() before anything is stored
     * just keep polling.
     */
    private static List<String> names(List<ChannelEntity> channels) {
        List<String> names = new ArrayList<String>();
        if (channels != null) {
            for (ChannelEntity channel : channels) {
                names.add(channel.getName());
            }
        }
        return names;
    }

    private static List<String> bar(MainActivity main) {
        List<String> names = new ArrayList<String>();
        ViewGroup container = (ViewGroup) main.findViewById(R.id.ll_read_channel_hs);
        // A missing container gives an empty list, which the no-network test asserts.
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            names.add(text(container.getChildAt(i), R.id.tv_read_channel_item_name));
        }
        return names;
    }

    private static void clickBar(MainActivity main, String name) {
        ViewGroup container = (ViewGroup) main.findViewById(R.id.ll_read_channel_hs);
        // Clicks every entry with that name, not only the first.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (name.equals(text(container.getChildAt(i), R.id.tv_read_channel_item_name))) {
                container.getChildAt(i).performClick();
            }
        }
    }

    private static List<String> gridNames(GridView grid) {
        List<String> names = new ArrayList<String>();
        // Reads names from the adapter, not from child views, so entries off screen are included.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((ChannelEntity) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * The image view shows a downloaded picture (cross-fading in, or from the cache): the
     * stand-in's pictures are 3:2, the placeholders are not.
     */
    private static boolean picture(View row, int id) {
        // Compares the bitmap's size with 3:2; e.g. 300 x 200 gives 600 == 600.
        Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
        if (d instanceof TransitionDrawable) {
            // Layer 1 of the transition is the picture being faded to, layer 0 the one it
            // replaces.
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        return d instanceof BitmapDrawable
                && ((BitmapDrawable) d).getBitmap().getWidth() * 2 == ((BitmapDrawable) d).getBitmap().getHeight() * 3;
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        // Null when the id is missing or not a TextView, so callers comparing with equals must put
        // the expected value first, as the chooser wait does.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** Texts of the shown TextViews under root. */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        // A hidden view hides its whole subtree, so nothing below it is collected.
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            // Depth-first, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** A finger down and up on the view. */
    private static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // An always-true condition: whatever Waits.until does before its first check happens once,
        // before the caller reads ChannelView.isEdit.
        Waits.until("touch handled", () -> true);
    }

    /** A finger pulling the list down from its top by 300 px and letting go. */
    private static void pullDown(PullToRefreshListView ptr) {
        ListView list = ptr.getRefreshableView();
        // A pull only refreshes from the top, so the list is first scrolled there and the wait
        // confirms it.
        list.setSelection(0);
        Waits.until("list at its top", () -> list.getFirstVisiblePosition() == 0);
        long now = SystemClock.uptimeMillis();
        // Down at y 10, moves to 60 and 310, up at 310: 300 px in two steps rather than one jump,
        // as a finger moves.
        ptr.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 50, 60, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 50, 310, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 50, 310, 0));
    }

    /** Shows the list's last row and swipes up on it, as a finger reaching the end does. */
    private static void scrollToEnd(ReadNewsFragment page) {
        ListView list = page.getRefreshListView().getRefreshableView();
        // Selects the last position of the wrapped adapter, footer included, so the end of the
        // list is on screen.
        list.setSelection(list.getAdapter().getCount() - 1);
        Waits.until("end shown", () -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        int[] at = new int[2];
        // Window coordinates are needed because the events go to the root view, passing through
        // the whole view tree on the way to the list.
        list.getLocationInWindow(at);
        View window = list.getRootView();
        float x = at[0] + 50;
        // Starts at the list's vertical middle and moves the finger up 80 px over 1.5 s, which
        // scrolls toward the end.
        float y = at[1] + list.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, x, y - 80, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, x, y - 80, 0));
    }
}
