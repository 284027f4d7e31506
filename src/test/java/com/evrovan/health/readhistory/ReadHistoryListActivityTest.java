/*
 * Checks the read-history screen opened from the profile tab. Three records are added through
 * ReadHistoryDao and one is moved to the previous day by rewriting its readTime. The list is then
 * expected to show two date groups with pinned headers, newest first, loaded off the main thread.
 * The test then opens an article, deletes the lone older record with its header, and clears the
 * rest after a confirmation. Finally it uses the empty view's button to return to the news tab of
 * MainActivity.
 */
package com.evrovan.health.readhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseFragment;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.base.widget.ptr.PinnedSectionListView;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.fragment.ReadListFragment;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.ProfileTab;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Read history — date groups with pinned headers, open, delete one, clear all, the empty view. */
@RunWith(RobolectricTestRunner.class)
public class ReadHistoryListActivityTest {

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

    @Test
    public void dateGroupsOpenDeleteClearAndEmptyViewGoesToNews() throws Exception {
        MainActivity main = ProfileTab.open();
        // Three articles read (the article page records each); the first one yesterday. The DAO
        // stamps rows with the JVM's wall clock, which Robolectric's SystemClock does not move.
        ReadHistoryDao.addRecord(ProfileTab.article(9101, "昨天读的"));
        ReadHistoryDao.addRecord(ProfileTab.article(9102, "今天读的一"));
        // The short sleep gives the two records of today different timestamps, so 9103 is later
        // and is listed first.
        Thread.sleep(5);
        ReadHistoryDao.addRecord(ProfileTab.article(9103, "今天读的二"));
        ContentValues yesterday = new ContentValues();
        // readTime is a millisecond string; moving 9101 back 24 hours puts it in the previous
        // day's group, and the row is matched by the link the test expects ProfileTab.article to
        // give it.
        yesterday.put("readTime", String.valueOf(System.currentTimeMillis() - 24L * 3600 * 1000));
        AppDatabase.getInstance().updateRows("read_history", yesterday, "newsLink=?", new String[]{"http://mp.example/s?id=9101"});

        ReadHistoryListActivity list = (ReadHistoryListActivity) ProfileTab.openRow(main, R.id.layout_main_nav_history);
        PinnedSectionListView rows = (PinnedSectionListView) list.findViewById(R.id.weixin_news_favorite_list);
        ReadHistoryListAdapter adapter = (ReadHistoryListAdapter) rows.getAdapter();
        // Five rows: a header and two items for today, then a header and one item for yesterday.
        Waits.until("the history, loaded off the main thread", () -> adapter.getCount() == 5);
        int[] types = {ReadHistoryItem.TYPE_GROUP, ReadHistoryItem.TYPE_ITEM, ReadHistoryItem.TYPE_ITEM,
                ReadHistoryItem.TYPE_GROUP, ReadHistoryItem.TYPE_ITEM};
        for (int i = 0; i < types.length; i++) {
            assertEquals("row " + i, types[i], adapter.getItemViewType(i));
        }
        assertTrue(adapter.isItemViewTypePinned(ReadHistoryItem.TYPE_GROUP));
        assertEquals("今天读的二", adapter.getItem(1).getArticleTitle());
        assertEquals("昨天读的", adapter.getItem(4).getArticleTitle());
        // The first header's date text is actually shown on screen.
        assertTrue(Launcher.visibleTexts(list).contains(adapter.getItem(0).getDateText()));

        // A tap opens the article from the history.
        ProfileTab.tapRow(rows, 1);
        Intent opened = Launcher.nextStarted();
        assertEquals(ReadDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The article screen is told it was opened from read history by the enum ordinal in its
        // from extra.
        assertEquals(ReadSource.ReadHistory.ordinal(), opened.getIntExtra(ReadDetailActivity.INTENT_KEY_FROM, -1));

        // Deleting yesterday's only article takes its date header too, and the row from the table.
        ProfileTab.longPressRow(rows, 4);
        ProfileTab.chooseInLatestDialog(list.getString(R.string.delete_collect_news));
        // Removing the only item of yesterday drops its header too, so five rows become three and
        // the table goes from three records to two.
        assertEquals(3, adapter.getCount());
        assertEquals(2, ReadHistoryDao.countRecords());

        // Clear all asks first.
        View clear = ((com.evrovan.health.base.widget.TitleBar<?, ?, ?>) list.findViewById(R.id.titlebar)).getViewRight();
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        // Records are cleared only once the dialog is confirmed.
        ProfileTab.confirmLatestDialog();
        assertEquals(0, ReadHistoryDao.countRecords());
        assertEquals(View.VISIBLE, list.findViewById(R.id.fav_list_empty_view).getVisibility());
        // With the list empty, the clear button is hidden.
        assertEquals(View.GONE, clear.getVisibility());

        // The empty view's button switches Main to the news tab and closes the list.
        assertTrue(!ProfileTab.fragment(main).isHidden());
        list.findViewById(R.id.bt_go_wechat_list).performClick();
        // Idles a second of looper time so the tab switch and the finish triggered by the button
        // both run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(list.isFinishing());
        // Every ReadListFragment in Main's manager must be visible after the switch.
        for (android.support.v4.app.Fragment f : BaseFragment.getFragments(main.getSupportFragmentManager())) {
            if (f instanceof ReadListFragment) {
                assertTrue(f.isVisible());
            }
        }
        assertTrue(ProfileTab.fragment(main).isHidden());
    }
}
