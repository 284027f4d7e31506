/*
 * Drives the search screen end to end in one Robolectric test. MainActivity is set up, the second
 * tab's search box is clicked, and the intent that click records is used to build SearchActivity.
 * One shared EditText then runs through the home panel, debounced suggestions, the result WebView,
 * the history list and the clear dialog, so each step depends on the state the earlier steps left.
 * setUp gives every run an empty database and a running StubServer, which serves the hot words,
 * suggestions and result page, and tearDown stops the server.
 */
package com.evrovan.health.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.base.widget.webview.ErrorPageWebView;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/**
 * The search page as the discovery tab's search box opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() throws Exception {
        // The database is recreated before the server starts so the recommended-word and history
        // stores begin empty; the later counts of 8 words and 7 history entries rely on that.
        FreshDatabase.open();
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Reads a TextView's current text by id; the cast throws ClassCastException if the id names
     * another kind of view.
     */
    private static String text(SearchActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String webUrl(SearchActivity a) {
        // Returns the last URL passed to the result WebView's loadUrl, as recorded by its shadow,
        // or null before any load.
        return shadowOf((android.webkit.WebView) a.findViewById(R.id.webview_search_result)).getLastLoadedUrl();
    }

    @Test
    public void historyRecommendedWordsSuggestionsAndResults() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The news tab stores the hot words as the recommended words.
        Waits.until("recommended words", () -> RecommandWordStore.getAll().size() == 8);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tablayout)).getChildAt(0);
        // Child 1 of the tab strip is the second tab, which holds the search box clicked next.
        tabs.getChildAt(1).performClick();
        main.findViewById(R.id.edit_search_titlebar).performClick();
        // The click only records an intent; building SearchActivity from it is what actually
        // starts the screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        // Home: no history yet, four recommended words, the change button pages through them.
        assertEquals(View.GONE, search.findViewById(R.id.ll_search_history_container).getVisibility());
        List<String> words = RecommandWordStore.getAll();
        assertEquals(words.get(0), text(search, R.id.recommand_search_word1));
        assertEquals(words.get(3), text(search, R.id.recommand_search_word4));
        // With eight words and four slots, one click shows words 4 to 7 (slot 1 holds word 4), and
        // a second click wraps back to word 0.
        search.findViewById(R.id.change_search_hot_word).performClick();
        assertEquals(words.get(4), text(search, R.id.recommand_search_word1));
        search.findViewById(R.id.change_search_hot_word).performClick();
        assertEquals(words.get(0), text(search, R.id.recommand_search_word1));

        // An empty query does nothing: the button is "cancel" and no page loads.
        EditText edit = (EditText) search.findViewById(R.id.edit_search_titlebar);
        edit.setText("   ");
        assertEquals(search.getString(R.string.cancel), text(search, R.id.btn_search_titlebar_search));
        // String.valueOf turns a null URL, meaning nothing was loaded, into "null" so that
        // contains does not throw.
        assertFalse(String.valueOf(webUrl(search)).contains("healthbook_search"));

        // Typing: one suggestion request 150 ms after the last keystroke, for the latest text.
        edit.setText("高");
        // Each idle advances 100 ms. By the emptiness check, 200 ms have passed since the first
        // keystroke but only 100 ms since the last, which is under the 150 ms delay, so no
        // suggestions may have arrived yet.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        edit.setText("高血");
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll_search_sugg_container).getVisibility());
        final ListView sugg = (ListView) search.findViewById(R.id.lv_search_sugg_list);
        assertEquals(0, sugg.getAdapter().getCount());
        // Every returned suggestion must contain the second text, which shows the request used the
        // latest text and not the first keystroke.
        Waits.until("suggestions", () -> sugg.getAdapter().getCount() > 0);
        for (int i = 0; i < sugg.getAdapter().getCount(); i++) {
            assertTrue(((String) sugg.getAdapter().getItem(i)).contains("高血"));
        }
        assertEquals(search.getString(R.string.search), text(search, R.id.btn_search_titlebar_search));

        // A search opens the result page and stores the word.
        search.findViewById(R.id.btn_search_titlebar_search).performClick();
        // Only the part before the first '&' is compared, because further parameters follow the
        // query; the query must be the typed word, percent-encoded.
        assertEquals("http://sa.example/wxpage/healthbook_search.php?query=%E9%AB%98%E8%A1%80",
                webUrl(search).substring(0, webUrl(search).indexOf('&')));
        assertEquals(View.VISIBLE, search.findViewById(R.id.webview_search_result).getVisibility());
        // Fetches the loaded URL from StubServer to check that the served page names the searched
        // word.
        assertTrue(IOUtils.toString(new URL(webUrl(search)), "UTF-8").contains("“高血”的搜索结果"));
        assertEquals(Arrays.asList("高血"), SearchHistoryStore.getRecent(6));

        // More searches: newest first, at most six shown, a repeated word moves to the front.
        for (String w : new String[]{"失眠", "减肥", "感冒", "跑步", "维生素", "颈椎病", "失眠"}) {
            edit.setText(w);
            search.findViewById(R.id.btn_search_titlebar_search).performClick();
        }
        // Emptying the box brings back the home panel, where the history list lives.
        edit.setText("");
        ListView history = (ListView) search.findViewById(R.id.lv_search_history);
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll_search_history_container).getVisibility());
        assertEquals(6, history.getAdapter().getCount());
        assertEquals("失眠", history.getAdapter().getItem(0));
        assertEquals("颈椎病", history.getAdapter().getItem(1));
        assertEquals("减肥", history.getAdapter().getItem(5));

        // A history row searches again.
        history.performItemClick(null, 2, 0);
        // Position 2 of the order above is 维生素, so its encoded form must be the new query.
        assertTrue(webUrl(search).contains("query=%E7%BB%B4%E7%94%9F%E7%B4%A0"));
        // Retry on the error page reloads the latest search (the page was opened without a word).
        ErrorPageWebView result = (ErrorPageWebView) search.findViewById(R.id.webview_search_result);
        // Loading a javascript: URL makes it the last loaded URL, so the retry check below proves
        // the reload rebuilds the search URL rather than repeating whatever was loaded last.
        result.loadUrl("javascript:setflashfocus()");
        result.showErrorPage();
        result.findViewById(R.id.btn_base_network_error).performClick();
        assertTrue(webUrl(search).contains("query=%E7%BB%B4%E7%94%9F%E7%B4%A0"));

        // Clear history asks first; confirming empties it.
        edit.setText("");
        search.findViewById(R.id.ll_search_sugg_clearhistory).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // getRecent(0) returns all seven stored words here, confirming nothing is deleted before
        // the confirm button is pressed.
        assertEquals(7, SearchHistoryStore.getRecent(0).size());
        dialog.findViewById(R.id.btn_base_dlg_common_confirm).performClick();
        assertEquals(0, SearchHistoryStore.getRecent(0).size());
        // The visible adapter empties together with the store, without reopening the screen.
        assertEquals(0, history.getAdapter().getCount());
    }
}
