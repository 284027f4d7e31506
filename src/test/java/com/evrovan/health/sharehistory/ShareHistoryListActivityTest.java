/*
 * Checks the share-history list opened from the profile tab's share row. Two records added through
 * ShareHistoryDb appear with the count in the title, and a tap or the long-press start-read choice
 * opens ReadDetailActivity. The long-press delete removes one record, and the title bar's right
 * view clears all records after a confirm. The server starts once per class, and before each test
 * its data is reset and the database recreated, so the list starts from exactly the two records
 * added.
 */
package com.evrovan.health.sharehistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evrovan.health.R;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.ProfileTab;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Share history — the count in the title, open, delete, clear all. */
@RunWith(RobolectricTestRunner.class)
public class ShareHistoryListActivityTest {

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
    public void openDeleteAndClearAll() {
        MainActivity main = ProfileTab.open();
        // Two articles shared (a share's listener records each).
        ShareHistoryDb.addRecord(ProfileTab.article(9201, "分享过的一"));
        ShareHistoryDb.addRecord(ProfileTab.article(9202, "分享过的二"));

        final ShareHistoryListActivity list = (ShareHistoryListActivity) ProfileTab.openRow(main, R.id.layout_main_nav_share);
        final ListView rows = (ListView) list.findViewById(R.id.lv_sharehistory_list);
        // The count is polled rather than checked at once, so rows that load after the screen
        // starts are still counted.
        Waits.until("the shared articles", () -> rows.getAdapter().getCount() == 2);
        String title = list.getString(R.string.sharehistory_list_title);
        assertTrue(Launcher.visibleTexts(list).contains(title + "(2)"));
        // Titles are compared as a set because the row order is not asserted.
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            titles.add(((ShareRecord) rows.getAdapter().getItem(i)).getArticle().getTitle());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("分享过的一", "分享过的二")), titles);

        ProfileTab.tapRow(rows, 0);
        Intent opened = Launcher.nextStarted();
        assertEquals(ReadDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The -1 default makes a missing source extra fail the comparison instead of matching.
        assertEquals(ReadSource.Share.ordinal(), opened.getIntExtra(ReadDetailActivity.INTENT_KEY_FROM, -1));

        ProfileTab.longPressRow(rows, 0);
        ProfileTab.chooseInLatestDialog(list.getString(R.string.start_read));
        assertEquals(ReadDetailActivity.class.getName(), Launcher.nextStarted().getComponent().getClassName());

        // The link is read before the delete, since the row it comes from is removed afterwards.
        String deleted = ((ShareRecord) rows.getAdapter().getItem(0)).getLink();
        ProfileTab.longPressRow(rows, 0);
        ProfileTab.chooseInLatestDialog(list.getString(R.string.delete_collect_news));
        assertEquals(1, ShareHistoryDb.count());
        assertTrue(!ShareHistoryDb.exists(deleted));
        // The count in the title drops together with the row, without reopening the list.
        assertTrue(Launcher.visibleTexts(list).contains(title + "(1)"));

        View clear = ((TitleBar<?, ?, ?>) list.findViewById(R.id.titlebar)).getViewRight();
        clear.performClick();
        ProfileTab.confirmLatestDialog();
        assertEquals(0, ShareHistoryDb.count());
        assertTrue(Launcher.visibleTexts(list).contains(title + "(0)"));
        // After clear all, the empty view is shown in place of the rows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.sharehistory_list_empty_view).getVisibility());
    }
}
