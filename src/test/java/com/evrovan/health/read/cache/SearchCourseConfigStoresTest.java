/*
 * Runs the search-history, hot-word, course and app-config stores against a database reopened
 * fresh before each test, checking what each store keeps across calls. The course test builds
 * server-shaped JSON with the course helper, parses it with the entity parsers and saves it
 * through CourseDao. The config test builds versioned configs from config and section and hands
 * them to ConfigCallback. It then reads them back through ConfigManager, sometimes after clearing
 * ConfigProviderImpl.cachedConfig so that the values must come from storage.
 */
package com.evrovan.health.read.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrovan.health.config.AppConfig;
import com.evrovan.health.config.ConfigCallback;
import com.evrovan.health.config.ConfigManager;
import com.evrovan.health.config.ConfigProviderImpl;
import com.evrovan.health.read.entity.CourseEntity;
import com.evrovan.health.read.entity.CourseListEntity;
import com.evrovan.health.search.RecommandWordStore;
import com.evrovan.health.search.SearchHistoryStore;
import com.evrovan.health.testing.FreshDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Search history and hot words, the course table and the stored app config, used the way the
 * search screen, the course screens and the start/feed/profile screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchCourseConfigStoresTest {

    @Before
    public void setUp() {
        // Runs before every test, so history, courses and config stored by one test are not seen
        // by the next.
        FreshDatabase.open();
    }

    @Test
    public void searchHistoryAndHotWords() {
        SearchHistoryStore.addQuery("高血压");
        SearchHistoryStore.addQuery("失眠");
        // Adding "高血压" again is expected to move it to the front without a second copy, so after
        // three adds the recent list is "高血压" then "失眠", newest first.
        SearchHistoryStore.addQuery("高血压");
        assertEquals(Arrays.asList("高血压", "失眠"), SearchHistoryStore.getRecent(6));
        // The argument caps the count: with a limit of 1 only the newest query comes back.
        assertEquals(Collections.singletonList("高血压"), SearchHistoryStore.getRecent(1));
        SearchHistoryStore.clear();
        assertTrue(SearchHistoryStore.getRecent(6).isEmpty());

        // the hot tags the feed fetches replace the words the search screen pages through
        RecommandWordStore.replaceAll(Arrays.asList("感冒", "减肥", "养胃"));
        assertEquals(Arrays.asList("感冒", "减肥", "养胃"), RecommandWordStore.getAll());
        // replaceAll drops every earlier word rather than appending, so only "护肝" remains.
        RecommandWordStore.replaceAll(Collections.singletonList("护肝"));
        assertEquals(Collections.singletonList("护肝"), RecommandWordStore.getAll());
    }

    @Test
    public void courseListDetailAndLearnedChapters() throws Exception {
        // a page of the course list, then the course's detail with its chapters
        CourseListEntity page = CourseListEntity.PARSER.parse(new JSONObject()
                .put("list", new JSONArray().put(course(12, false)).put(course(13, false))));
        // Courses saved only from a list page, with no chapters, are expected to give null from
        // getCourse.
        CourseDao.saveCourses(page.getCourses());
        assertNull(CourseDao.getCourse(12));
        // The detail parse of course 12 carries three chapters, ids 101 to 103, which the stored
        // copy keeps.
        CourseDao.saveCourse(CourseEntity.PARSER.parse(course(12, true)));
        CourseEntity stored = CourseDao.getCourse(12);
        assertEquals("课程12", stored.getTitle());
        assertEquals(3, stored.getArticles().size());

        // starting and finishing chapters
        assertEquals(0, CourseDao.getLearnState(12));
        CourseDao.setLearnState(12, 1);
        CourseDao.markChapterLearned(12, 101);
        // Marking the same chapter a second time must neither fail nor change the result.
        CourseDao.markChapterLearned(12, 101);
        assertTrue(CourseDao.isChapterLearned(12, 101));
        assertFalse(CourseDao.isChapterLearned(12, 102));
        // With -1 only the unlearned chapters come back, in id order: 101 is learned, leaving 102
        // and 103.
        assertEquals(Arrays.asList(102, 103), chapterIds(CourseDao.getOrderedChapters(12, -1)));
        // Passing 103 puts that chapter first and the other unlearned one after it: 103, 102.
        assertEquals(Arrays.asList(103, 102), chapterIds(CourseDao.getOrderedChapters(12, 103)));

        // the list is fetched again: the learn state survives and comes back to the list
        CourseEntity again = CourseEntity.PARSER.parse(course(12, false));
        // Saving the list again must keep the learn state and the three stored chapters;
        // saveCourses also writes the stored state onto the passed entity, so again.getPosition()
        // reads the 1 set earlier.
        CourseDao.saveCourses(new ArrayList<CourseEntity>(Collections.singletonList(again)));
        assertEquals(1, CourseDao.getLearnState(12));
        assertEquals(1, again.getPosition());
        assertEquals(3, CourseDao.getCourse(12).getArticles().size());
    }

    @Test
    public void configIsStoredAndTheClosedBannerStaysClosed() throws Exception {
        // Version 3, with every section open from an hour before now to an hour after.
        JSONObject json = config(3);
        // what SplashActivity's config request does with the parsed answer
        new ConfigCallback().onPostSuccess(AppConfig.PARSER.parse(json));
        assertEquals("http://img.example/start.jpg", ConfigManager.getInstance().getStartPage().getPicUrl());
        assertNotNull(ConfigManager.getInstance().getHomeBanner());
        assertEquals("7", ConfigManager.getInstance().getActivityConfig().getType());
        // The activity section's result is the raw string taken from json.result, not a parsed
        // object.
        assertEquals("{\"channelid\":5}", ConfigManager.getInstance().getActivityConfig().getResult());

        // closed on the feed; still closed after a restart and after the same config comes again
        ConfigManager.getInstance().updateStartPageFlag(true);
        assertNull(ConfigManager.getInstance().getHomeBanner());
        // Clearing the cached config makes the next read come from storage, showing that the
        // closed flag was persisted and that the start page survives.
        ConfigProviderImpl.cachedConfig = null;
        assertNull(ConfigManager.getInstance().getHomeBanner());
        assertNotNull(ConfigManager.getInstance().getStartPage());
        // Delivering the same version 3 again keeps the banner closed; only the higher version 4
        // below reopens it.
        new ConfigCallback().onPostSuccess(AppConfig.PARSER.parse(config(3)));
        assertNull(ConfigManager.getInstance().getHomeBanner());
        // a newer config brings the banner back
        new ConfigCallback().onPostSuccess(AppConfig.PARSER.parse(config(4)));
        assertNotNull(ConfigManager.getInstance().getHomeBanner());
        // a config without a banner is stored as it comes, and closing finds no banner to close
        JSONObject noBanner = config(5);
        // Version 5 arrives with no homebanner section at all.
        noBanner.remove("homebanner");
        new ConfigCallback().onPostSuccess(AppConfig.PARSER.parse(noBanner));
        ConfigProviderImpl.cachedConfig = null;
        assertNull(ConfigManager.getInstance().getHomeBanner());
        assertNotNull(ConfigManager.getInstance().getStartPage());
        // Closing when no banner is stored must not throw; the test ends once this call returns.
        ConfigManager.getInstance().updateStartPageFlag(true);
    }

    /**
     * Builds a course object in the shape the parsers read; with withChapters it gains an articles
     * array for chapters 101, 102 and 103, as a detail answer would have.
     */
    private static JSONObject course(int id, boolean withChapters) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("title", "课程" + id)
                .put("icon_url", "http://img.example/c" + id + ".png").put("img_url", "http://img.example/c" + id + ".jpg")
                .put("is_on", 1).put("p_student_num", 321).put("last_modify_time", 1500000000L);
        if (withChapters) {
            JSONArray articles = new JSONArray();
            for (int a = 101; a <= 103; a++) {
                articles.put(new JSONObject().put("id", a).put("title", "第" + a + "章")
                        .put("url", "http://mp.weixin.example/s?c=" + a));
            }
            json.put("articles", articles);
        }
        return json;
    }

    private static JSONObject config(int version) throws Exception {
        // Seconds since the epoch, matching the second values that section writes for starttime
        // and endtime.
        long now = new java.util.Date().getTime() / 1000;
        return new JSONObject().put("version", version)
                .put("startpage", section(now, "http://img.example/start.jpg", "2", "{\"url\":\"http://sa.example/a\"}"))
                .put("homebanner", section(now, "http://img.example/banner.jpg", "0", "{\"channelid\":1}").put("isclose", false))
                .put("activity", section(now, "http://img.example/act.jpg", "7", "{\"channelid\":5}"));
    }

    /**
     * The window runs from now-3600 to now+3600, written as decimal strings, with the payload
     * nested under json.result.
     */
    private static JSONObject section(long now, String pic, String type, String result) throws Exception {
        return new JSONObject().put("starttime", String.valueOf(now - 3600)).put("endtime", String.valueOf(now + 3600))
                .put("picurl", pic).put("type", type).put("json", new JSONObject().put("result", result));
    }

    /**
     * Reduces chapters to their articleId values so an ordered result can be compared with a plain
     * list of integers.
     */
    private static List<Integer> chapterIds(List<CourseEntity.CourseArticle> chapters) {
        List<Integer> ids = new ArrayList<Integer>();
        for (CourseEntity.CourseArticle c : chapters) {
            ids.add(c.articleId);
        }
        return ids;
    }
}
