package com.evrovan.health.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrovan.health.R;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.widget.CourseFinishAlertDialog;
import com.evrovan.health.read.cache.CourseDao;
import com.evrovan.health.read.entity.CourseEntity;
import com.evrovan.health.share.ShareDialog;
import com.evrovan.health.testing.FreshDatabase;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Course list, chapters and reading, from the course tab of the home screen, against
 * the server stand-in; and the test screen CourceDetailListActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {

    /**
     * A fresh database and a running stub per test keep cached courses and learn states from
     * leaking between tests.
     */
    @Before
    public void setUp() throws Exception {
        FreshDatabase.open();
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Stops the stub even when a test fails, so the next setUp can start it again.
        StubServer.stop();
    }

    private static ListView openCourseTab(MainActivity main) {
        // The tab layout's first child holds the tab views; index 2 is the third tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tablayout)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        return (ListView) main.findViewById(R.id.course_list);
    }

    private static int courses(ListView list) {
        // The adapter count includes the load-more footer. For example, 3 adapter items with 1
        // footer give 2 courses.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String rowText(ListView list, int position, int id) {
        // Passing a null convertView builds a fresh row from the current adapter data, even for
        // rows not laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its end the way a finger would leave it: last row visible, then idle. */
    private static void scrollToEnd(ListView list) throws Exception {
        // Takes the list's private scroll listener by reflection, which is the one the screen
        // installed. Throws NoSuchFieldException if the platform class has no such field.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(list);
        int total = list.getAdapter().getCount();
        // First visible 0 with visible and total counts equal means the last row is on screen.
        l.onScroll(list, 0, total, total);
        // Going idle after reaching the end is what makes the screen request the next page.
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void courseListPagesToTheEndAndOpensTheChapterList() throws Exception {
        // A page size of 2 splits the stub's three courses into pages of 2 and 1; the third page
        // is then empty.
        StubServer.data().put("page_size", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = openCourseTab(main);
        Waits.until("first page", () -> courses(list) == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Newest first; learner count and (no) learn state per row.
        assertEquals("科学减重入门", rowText(list, 0, R.id.title_text));
        assertEquals("1万+人在学习", rowText(list, 0, R.id.number_text));
        // An empty status means learn state 0.
        assertEquals("", rowText(list, 0, R.id.status_text));
        assertEquals("办公室颈椎保健课", rowText(list, 1, R.id.title_text));

        // Scrolling to the end loads page 2 (one course), then page 3 is empty and paging stops.
        scrollToEnd(list);
        Waits.until("second page", () -> courses(list) == 3);
        assertEquals("高血压饮食调理五讲", rowText(list, 2, R.id.title_text));
        // This request returns an empty page, so the footer switches to the no-more text and the
        // count stays 3.
        scrollToEnd(list);
        final TextView footer = (TextView) list.findViewById(R.id.tv_base_load_more);
        Waits.until("no more", () -> main.getString(R.string.read_list_news_no_more).equals(footer.getText().toString()));
        assertEquals(3, courses(list));
        // The pages are stored in SQLite with learn state 0.
        assertEquals(0, CourseDao.getLearnState(1));

        // A tap opens the chapter list for that course.
        list.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CourseChapterListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.intent.getIntExtra("intent_course_id", -1));

        // Coming back reads the learn state again (the rule: 0 nothing, 1 learning, 2 finished).
        CourseDao.setLearnState(2, 1);
        // Delivering the result makes the list read the learn state again and redraw row 1.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("学习中...", rowText(list, 1, R.id.status_text));
        CourseDao.setLearnState(2, 2);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("已学完", rowText(list, 1, R.id.status_text));

        // Offline, start on a course the list saved but that was never opened: reading opens without chapters.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Course 1 was listed but never opened, so no chapters are stored for it.
        CourseChapterListActivity offline = openChapters(1, rowText(list, 0, R.id.title_text));
        offline.findViewById(R.id.start_learn).performClick();
        CourseReadDetailActivity read = Robolectric.buildActivity(CourseReadDetailActivity.class,
                shadowOf(offline).getNextStartedActivity()).setup().get();
        // Even with no chapters, reading opens with the next-chapter label.
        assertEquals(read.getString(R.string.next_chapter), text(read, R.id.btn_next_or_complete));
    }

    private static CourseChapterListActivity openChapters(int courseId, String title) {
        // Starts the chapter list directly with the same extras the course list would pass.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CourseChapterListActivity.class);
        intent.putExtra("intent_course_id", courseId);
        intent.putExtra("intent_course_title", title);
        return Robolectric.buildActivity(CourseChapterListActivity.class, intent).setup().get();
    }

    @Test
    public void chaptersReadingAndTheFinishDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = openCourseTab(main);
        // With the default page size all three courses arrive on the first page.
        Waits.until("courses", () -> courses(list) == 3);
        // Row 0 is the newest course, id 3, the one read back from CourseDao below.
        list.performItemClick(null, 0, 0);
        Intent toChapters = shadowOf(main).getNextStartedActivityForResult().intent;
        final CourseChapterListActivity chapters =
                Robolectric.buildActivity(CourseChapterListActivity.class, toChapters).setup().get();

        // The course from fetchCourse, stored with its version; cover, learners, chapter rows.
        final ViewGroup rows = (ViewGroup) chapters.findViewById(R.id.cource_list_container);
        // Course 3 has four chapters. The loading view must be gone once its rows appear.
        Waits.until("chapter rows", () -> rows.getChildCount() == 4);
        assertEquals(View.GONE, chapters.findViewById(R.id.loadingview_course).getVisibility());
        assertEquals("1万+人在学习", text(chapters, R.id.read_num));
        assertEquals("01", ((TextView) rows.getChildAt(0).findViewById(R.id.num)).getText().toString());
        assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.check_cource)).isChecked());
        assertEquals(chapters.getString(R.string.start_learn), text(chapters, R.id.start_learn));
        CourseEntity stored = CourseDao.getCourse(3);
        assertEquals(4, stored.getArticles().size());
        assertTrue(AppPrefs.getInstance().getCourseListModifyTime() > 0);
        // The stored course's modify time is copied into the preferences, so both values must
        // agree.
        assertEquals(stored.getLastModifyTime(), (long) AppPrefs.getInstance().getCourseListModifyTime());
        String firstTitle = ((TextView) rows.getChildAt(0).findViewById(R.id.cource_title)).getText().toString();
        assertEquals(stored.getArticles().get(0).title, firstTitle);

        // The share button opens the share sheet.
        chapters.findViewById(R.id.share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ShareDialog && sheet.isShowing());
        sheet.dismiss();

        // A row opens reading at that chapter.
        rows.getChildAt(2).performClick();
        // Row 2 opens reading at the id of the third chapter.
        Intent toChapter = shadowOf(chapters).getNextStartedActivity();
        assertEquals(stored.getArticles().get(2).articleId, toChapter.getIntExtra("intent_chapter_id", 0));

        // Start opens reading from the first chapter, through the pure.php URL.
        chapters.findViewById(R.id.start_learn).performClick();
        Intent toRead = shadowOf(chapters).getNextStartedActivity();
        CourseReadDetailActivity read = Robolectric.buildActivity(CourseReadDetailActivity.class, toRead).setup().get();
        WebView web = (WebView) read.findViewById(R.id.webview_course_read_detail);
        // The WebView loads the first chapter's URL rewritten by `UrlConfig.getPureUrl`.
        assertEquals(UrlConfig.getPureUrl(stored.getArticles().get(0).url), shadowOf(web).getLastLoadedUrl());
        assertEquals(read.getString(R.string.next_chapter), text(read, R.id.btn_next_or_complete));

        // Next: learning (state 1), the server told once, the next chapter loads.
        read.findViewById(R.id.btn_next_or_complete).performClick();
        // The first Next sets learn state 1, tells the server once, stores that notice for course
        // 3 and loads chapter 2.
        assertEquals(1, CourseDao.getLearnState(3));
        Waits.until("comeIn recorded", () -> StubServer.recorded("comein").size() == 1);
        Waits.until("notify stored", () -> read.isNotifySuccFirstLearnCourse(3));
        assertEquals(UrlConfig.getPureUrl(stored.getArticles().get(1).url), shadowOf(web).getLastLoadedUrl());
        read.findViewById(R.id.btn_next_or_complete).performClick();
        assertEquals(read.getString(R.string.next_chapter), text(read, R.id.btn_next_or_complete));
        read.findViewById(R.id.btn_next_or_complete).performClick();
        // Indexes 0, 1, 2 then 3: on the fourth and last chapter the button becomes Complete,
        // while the state stays 1.
        assertEquals(read.getString(R.string.complete), text(read, R.id.btn_next_or_complete));
        assertEquals(1, CourseDao.getLearnState(3));

        // Complete on the last chapter: finished (state 2), the finish dialog, no more taps.
        read.findViewById(R.id.btn_next_or_complete).performClick();
        // Complete sets state 2, labels the button as finished and shows the finish dialog.
        // "comein" is still recorded only once.
        assertEquals(2, CourseDao.getLearnState(3));
        assertEquals(read.getString(R.string.is_learn_finish), text(read, R.id.btn_next_or_complete));
        Dialog finish = ShadowDialog.getLatestDialog();
        assertTrue(finish instanceof CourseFinishAlertDialog && finish.isShowing());
        assertEquals(1, StubServer.recorded("comein").size());

        // Share in the dialog opens the share sheet; Finish leaves and the chapter list ticks all.
        clickButton(finish, read.getString(R.string.share));
        Dialog readSheet = ShadowDialog.getLatestDialog();
        assertTrue(readSheet instanceof ShareDialog && readSheet.isShowing());
        readSheet.dismiss();
        // The dialog is shown again before its Complete button is clicked.
        finish.show();
        clickButton(finish, read.getString(R.string.complete));
        assertTrue(read.isFinishing());
        // All four rows on the still-open chapter list are ticked, and each chapter is marked
        // learned in the database.
        for (int i = 0; i < 4; i++) {
            assertTrue(((CheckBox) rows.getChildAt(i).findViewById(R.id.check_cource)).isChecked());
            assertTrue(CourseDao.isChapterLearned(3, stored.getArticles().get(i).articleId));
        }
        assertEquals(chapters.getString(R.string.complete_learn), text(chapters, R.id.start_learn));
    }

    private static void clickButton(Dialog dialog, String label) {
        // Finds a button by its visible text. The assertion message names the missing label.
        View button = find(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
    }

    /**
     * Depth-first search in child order; returns the first TextView whose text equals the label,
     * or null.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void chapterListShowsRetryOnAFailedLoad() {
        // An unknown course fails and nothing is cached: the retry view shows.
        final CourseChapterListActivity chapters = openChapters(99, "新课");
        final View failed = chapters.findViewById(R.id.failedview_course);
        Waits.until("retry view", () -> failed.getVisibility() == View.VISIBLE);

        // Once the server has it, retry loads it.
        JSONArray courses = StubServer.data().getJSONArray("courses");
        JSONArray chapterList = new JSONArray();
        // `new JSONObject(true)` keeps insertion order, so the fields serialize in the order they
        // are put.
        chapterList.add(new JSONObject(true).fluentPut("id", 991).fluentPut("title", "第一课"));
        courses.add(new JSONObject(true).fluentPut("id", 99).fluentPut("title", "新课").fluentPut("operate_user", "编辑")
                .fluentPut("students", 5).fluentPut("age_days", 1).fluentPut("modified_days", 1)
                .fluentPut("chapters", chapterList));
        ((com.evrovan.health.base.widget.NetErrorView) failed).performRefreshClick();
        final ViewGroup rows = (ViewGroup) chapters.findViewById(R.id.cource_list_container);
        Waits.until("chapter row", () -> rows.getChildCount() == 1);
        assertEquals(View.GONE, failed.getVisibility());
        // Five students are shown as the plain count.
        assertEquals("5人在学习", text(chapters, R.id.read_num));
    }

    @Test
    public void courceDetailListOpensThroughGotoActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // `gotoActivity` starts the screen from the given activity; the intent is taken from its
        // shadow.
        CourceDetailListActivity.gotoActivity(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        CourceDetailListActivity list = Robolectric.buildActivity(CourceDetailListActivity.class, intent).setup().get();
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.cource_list_container);
        // The screen shows 20 rows, and row 19's title carries the index "[19]".
        assertEquals(20, rows.getChildCount());
        assertEquals("我就测试一下怎么了，怎样[19]",
                ((TextView) rows.getChildAt(19).findViewById(R.id.cource_title)).getText().toString());
        // The title bar must contain a view whose text is the settings string.
        assertNotNull(find(list.findViewById(R.id.titlebar), list.getString(R.string.setting)));
    }
}
