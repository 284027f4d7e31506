/*
 * Drives the favourites list end to end against StubServer. Favourites are first reported through
 * the data service, so the server holds them. The list screen is then opened from the profile tab
 * and must pull them exactly once. Rows are opened by tap and by long press and deleted, and each
 * delete is checked in CollectDao, in the title count and in a cancel report the server records. A
 * final reopen checks that the list comes from the local table only.
 */
package com.evrovan.health.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.evrovan.health.R;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.ProfileTab;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Favourites — the first online open pulls the server's list; open, delete, the empty view. */
@RunWith(RobolectricTestRunner.class)
public class CollectListActivityTest {

    /**
     * One StubServer runs for the whole class; per-test state is cleared in reset instead of
     * restarting it.
     */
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
        // Recorded requests are cleared because the assertions count them from zero: usercenter
        // must be exactly 1, and useract goes from 1 to 4.
        StubServer.reset();
        // A fresh database leaves CollectDao empty, so the counts of 2, 1 and 0 below are exact.
        FreshDatabase.open();
    }

    /** An article of the stand-in's data as the feed hands it to the app. */
    static NewsEntity article(int index) {
        // The index selects an entry of the server data's articles array; an index past its end
        // fails the test.
        JSONObject a = StubServer.data().getJSONArray("articles").getJSONObject(index);
        try {
            // Only the fields this test needs are set: the title, type 0, the source, and a link
            // derived from the article's numeric id.
            return NewsEntity.FACTORY.parseNews(new org.json.JSONObject()
                    .put("title", a.getString("title")).put("type", 0)
                    .put("link", "http://mp.example/s?id=" + a.getIntValue("id"))
                    .put("pub_source", a.getString("source")));
        } catch (org.json.JSONException e) {
            // org.json's JSONException is checked, so it is rethrown as an AssertionError, which
            // keeps the helper free of a throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstOpenPullsServerFavouritesThenOpensAndDeletes() {
        MainActivity main = ProfileTab.open();
        // Two favourites the server keeps for this device (collected before, e.g. on an earlier install).
        final NewsEntity older = article(0);
        final NewsEntity newer = article(1);
        // Each report is waited for before the next is sent, so the server records the older
        // article first and the newer second.
        Services.getDataService().reportCollectAction(main, CollectEntity.create(older), ReadSource.Collect, null);
        Waits.until("the first collect report", () -> StubServer.recorded("useract").size() == 1);
        Services.getDataService().reportCollectAction(main, CollectEntity.create(newer), ReadSource.Collect, null);
        Waits.until("the second collect report", () -> StubServer.recorded("useract").size() == 2);

        // This is the first open of the list, which triggers the pull. The wait covers both the
        // DAO and the adapter, because the test polls for them rather than expecting them filled
        // at once.
        final CollectListActivity list = (CollectListActivity) ProfileTab.openRow(main, R.id.layout_main_nav_collect);
        Waits.until("the pulled favourites", () -> CollectDao.getCount() == 2
                && ((ListView) list.findViewById(R.id.weixin_news_favorite_list)).getAdapter().getCount() == 2);
        // Exactly one usercenter request was made by this first open.
        assertEquals(1, StubServer.recorded("usercenter").size());
        List<String> texts = Launcher.visibleTexts(list);
        // The title carries the count in parentheses: with 2 favourites it is the title string
        // followed by (2).
        assertTrue(texts.toString(), texts.contains(list.getString(R.string.collect_list_title) + "(2)"));
        ListView shown = (ListView) list.findViewById(R.id.weixin_news_favorite_list);
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < shown.getAdapter().getCount(); i++) {
            titles.add(((CollectEntity) shown.getAdapter().getItem(i)).getNews().getTitle());
        }
        // Only membership is asserted, not the order of the two rows.
        assertTrue(titles.toString(), titles.contains(newer.getTitle()) && titles.contains(older.getTitle()));

        // A tap opens the article, from the favourites.
        ListView rows = (ListView) list.findViewById(R.id.weixin_news_favorite_list);
        // Row 0's link is captured before any deletion, because deleting row 0 later shifts the
        // remaining rows up.
        final String first = ((CollectEntity) rows.getAdapter().getItem(0)).getLink();
        ProfileTab.tapRow(rows, 0);
        Intent opened = Launcher.nextStarted();
        assertEquals(ReadDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(first, ((NewsEntity) opened.getSerializableExtra(ReadDetailActivity.INTENT_KEY_NEWSENTITY)).getLink());
        // The source travels as the enum's ordinal int, and -1 is the default if the extra is
        // absent.
        assertEquals(ReadSource.Collect.ordinal(), opened.getIntExtra(ReadDetailActivity.INTENT_KEY_FROM, -1));

        // Long press: open, then delete (locally, and on the server).
        ProfileTab.longPressRow(rows, 1);
        // Dialog items are picked by their displayed string, so this chooses the open action for
        // row 1.
        ProfileTab.chooseInLatestDialog(list.getString(R.string.start_read));
        assertEquals(ReadDetailActivity.class.getName(), Launcher.nextStarted().getComponent().getClassName());
        // After that open, row 0, the one tapped first, is deleted.
        ProfileTab.longPressRow(rows, 0);
        ProfileTab.chooseInLatestDialog(list.getString(R.string.delete_collect_news));
        // The local delete is synchronous as far as the test is concerned: the count drops to 1
        // without waiting.
        assertEquals(1, CollectDao.getCount());
        assertTrue(Launcher.visibleTexts(list).contains(list.getString(R.string.collect_list_title) + "(1)"));
        Waits.until("the cancel report", () -> StubServer.recorded("useract").size() == 3);
        // The third useract entry is the cancel, following the two collect reports.
        JSONObject cancel = StubServer.recorded("useract").get(2);
        // The cancel is recorded with action 3 and the link of the deleted row.
        assertEquals(3, cancel.getIntValue("action"));
        assertEquals(first, cancel.getString("target_link"));

        ProfileTab.longPressRow(rows, 0);
        ProfileTab.chooseInLatestDialog(list.getString(R.string.delete_collect_news));
        // Deleting the last row empties the table, and the empty view must then be visible.
        assertEquals(0, CollectDao.getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.fav_list_empty_view).getVisibility());

        // Later opens read the local table only: no second pull brings the deleted ones back.
        Waits.until("the second cancel report", () -> StubServer.recorded("useract").size() == 4);
        // The second cancel is waited for first, so all four useract requests are recorded before
        // the list opens again.
        CollectListActivity again = (CollectListActivity) ProfileTab.openRow(main, R.id.layout_main_nav_collect);
        Waits.until("the empty view", () -> again.findViewById(R.id.fav_list_empty_view).getVisibility() == View.VISIBLE);
        // The usercenter count is still the 1 from the first open.
        assertEquals(1, StubServer.recorded("usercenter").size());
        // The title string comes from list, which resolves the same resource as again.
        assertTrue(Launcher.visibleTexts(again).contains(list.getString(R.string.collect_list_title) + "(0)"));
    }
}
