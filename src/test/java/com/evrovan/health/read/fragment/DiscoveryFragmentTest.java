/*
 * Drives the discovery tab of MainActivity under Robolectric against StubServer, which is started
 * fresh for each test and stopped after it. openDiscovery taps the second tab and polls until
 * channels fill the container. item walks every group and row to find a channel's view by the
 * ChannelEntity kept in its tag, and showsText searches any view tree for an exact text. The first
 * test checks grouping, subscribing, unsubscribing and the search launches. The second adds forty
 * editable channels to the server data before start so the selection limit of 32 can be reached.
 */
package com.evrovan.health.read.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrovan.health.R;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.search.SearchActivity;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The discovery tab of the home screen against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {

    @Before
    public void setUp() throws Exception {
        FreshDatabase.open();
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private static LinearLayout openDiscovery(MainActivity main) {
        // The tab layout's first child holds the tab views; index 1 is the discovery tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tablayout)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        final LinearLayout container = (LinearLayout) main.findViewById(R.id.container_layout);
        // Channels arrive from the server after the tap, so the container is polled before any
        // lookup.
        Waits.until("discovery channels", () -> container.getChildCount() > 0);
        return container;
    }

    /** The item view of the channel with this name, or null. */
    private static View item(LinearLayout container, String name) {
        for (int g = 0; g < container.getChildCount(); g++) {
            ViewGroup group = (ViewGroup) container.getChildAt(g);
            // Starts at 1 because child 0 of each group is its title; every later child is a row
            // with a left and a right cell.
            for (int l = 1; l < group.getChildCount(); l++) {
                ViewGroup line = (ViewGroup) group.getChildAt(l);
                for (int id : new int[]{R.id.left_layout, R.id.right_layout}) {
                    FrameLayout cell = (FrameLayout) line.findViewById(id);
                    // An empty cell has no child, as in the last row of an odd-sized group, so the
                    // count is checked before the tag is read.
                    if (cell.getChildCount() > 0 && name.equals(((ChannelEntity) cell.getChildAt(0).getTag()).getName())) {
                        return cell.getChildAt(0);
                    }
                }
            }
        }
        return null;
    }

    private static boolean showsText(View view, String text) {
        // Compares the whole text exactly, so a TextView that only contains the name does not
        // match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Recurses depth-first and stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void channelsGroupedTwoToARowSubscribeAndSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout container = openDiscovery(main);

        boolean asked = false;
        // Scans every recorded channel request for action 3 rather than relying on the order of
        // requests.
        for (JSONObject req : StubServer.recorded("channel")) {
            asked |= req.getIntValue("action") == 3;
        }
        assertTrue("discovery channels asked with action 3", asked);
        // Editable channels only, by group: 生活 has four (two rows), 人群 two (one row), 医疗 one.
        assertEquals(3, container.getChildCount());
        ViewGroup life = (ViewGroup) container.getChildAt(0);
        assertEquals("生活", ((TextView) life.findViewById(R.id.title_text)).getText().toString());
        // One title plus two rows of two cells hold the four channels of this group.
        assertEquals(1 + 2, life.getChildCount());
        ViewGroup medical = (ViewGroup) container.getChildAt(2);
        assertEquals(1 + 1, medical.getChildCount());
        // The single channel of the last group takes the left cell, leaving the right one empty.
        assertEquals(0, ((FrameLayout) medical.getChildAt(1).findViewById(R.id.right_layout)).getChildCount());
        assertNull(item(container, "头条"));

        // Subscribing 母婴 stores it as selected, tells the user, and the news tab's bar shows it.
        View baby = item(container, "母婴");
        // The count label shows the channel's subscriber number in its formatted form.
        assertEquals("6.4万", ((TextView) baby.findViewById(R.id.count_text)).getText().toString());
        CheckBox check = (CheckBox) baby.findViewById(R.id.select_check);
        assertFalse(check.isChecked());
        baby.findViewById(R.id.select_layout).performClick();
        // The test waits for the toast before reading the check box and the stored state.
        Waits.until("toast", () -> ShadowToast.getLatestToast() != null);
        assertTrue(check.isChecked());
        assertEquals(main.getString(R.string.channel_select), ShadowToast.getTextOfLatestToast());
        // ChannelDao is queried with the id as a string; 13 is the same id checked in the bar
        // items below.
        assertEquals(1, ChannelDao.getSelectState("13"));
        boolean inBar = false;
        for (ChannelEntity c : ReadDataManager.getInstance().getItems()) {
            inBar |= c.getChannelId() == 13;
        }
        assertTrue(inBar);
        View news = main.getReadListFragment().getView();
        // The news tab's view tree is polled until the channel name appears in its bar.
        Waits.until("news channel bar shows 母婴", () -> showsText(news, "母婴"));

        // Unsubscribing takes it back out.
        baby.findViewById(R.id.select_layout).performClick();
        // Unlike the select, the unselect is asserted at once, without a wait.
        assertFalse(check.isChecked());
        assertEquals(main.getString(R.string.channel_unselect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ChannelDao.getSelectState("13"));

        // Tapping a channel searches for it; the search box opens the empty search page.
        item(container, "饮食").performClick();
        // getNextStartedActivity consumes the intent, so the second call only sees the launch from
        // the search box.
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("饮食", search.getStringExtra("search_word"));
        main.findViewById(R.id.edit_search_titlebar).performClick();
        search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search box sends an empty search_word rather than leaving the extra out.
        assertEquals("", search.getStringExtra("search_word"));
    }

    @Test
    public void theThirtyThirdSelectionIsRefused() {
        // Enough editable channels on the server to reach the limit of 32 selected channels.
        JSONArray channels = StubServer.data().getJSONArray("channels");
        for (int i = 0; i < 40; i++) {
            channels.add(new JSONObject(true).fluentPut("id", 100 + i).fluentPut("name", "频道" + i)
                    .fluentPut("type", "news").fluentPut("editable", 1).fluentPut("default", 0)
                    .fluentPut("group_id", 9).fluentPut("group_name", "更多").fluentPut("subscribers", i));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout container = openDiscovery(main);
        // Waits for the last added channel so that every one of them has a view.
        Waits.until("the added channels", () -> item(container, "频道39") != null);

        int i = 0;
        // Clicks 频道0, 频道1 and so on until the stored count reaches 32, however many were selected
        // before; afterwards i names the first channel not clicked.
        while (ChannelDao.getSelectedCount() < 32) {
            item(container, "频道" + i++).findViewById(R.id.select_layout).performClick();
        }
        View next = item(container, "频道" + i);
        // The 33rd selection, which must be refused and leave the box unchecked.
        next.findViewById(R.id.select_layout).performClick();
        assertFalse(((CheckBox) next.findViewById(R.id.select_check)).isChecked());
        assertEquals(main.getString(R.string.channel_maxcount), ShadowToast.getTextOfLatestToast());
        assertEquals(32, ChannelDao.getSelectedCount());

        // A selected channel can still be unselected at the limit.
        View first = item(container, "频道0");
        // At the limit, unselecting still works and drops the count to 31.
        first.findViewById(R.id.select_layout).performClick();
        assertFalse(((CheckBox) first.findViewById(R.id.select_check)).isChecked());
        assertEquals(31, ChannelDao.getSelectedCount());
    }
}
