/*
 * Each test opens a fresh database, fills it through the DAO calls the screens make, then reads it
 * back. Articles come from newsJson, where a larger index gives a newer pub_time and stream_id.
 * items lists a range newest first, the order a refresh delivers. The tests cover one shared
 * article row per URL across sources, pages of sixteen cached news with a continuation link, and
 * favourites saved locally or parsed from the server's favor_list shape. They also cover
 * day-grouped reading history and share history.
 */
package com.evrovan.health.base.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.evrovan.health.base.database.ArticleDao.ArticleSource;
import com.evrovan.health.collect.CollectDao;
import com.evrovan.health.collect.CollectEntity;
import com.evrovan.health.read.cache.NewsCacheDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.ReadItem;
import com.evrovan.health.readhistory.ReadHistoryDao;
import com.evrovan.health.readhistory.ReadHistoryItem;
import com.evrovan.health.sharehistory.ShareHistoryDb;
import com.evrovan.health.sharehistory.ShareRecord;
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
 * The stores that keep articles (news cache, favourites, reading history, share history), all
 * pointing at one "article" row per URL, used the way the screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleStoresTest {
    /**
     * The channel every cache call in this class uses; one other channel is built once to show the
     * cache is kept per channel.
     */
    private final ChannelEntity channel = ChannelEntity.createDefault();

    @Before
    public void setUp() {
        FreshDatabase.open();
    }

    @Test
    public void oneArticleRowPerUrlAndItsReadFlagShowsInTheList() throws Exception {
        NewsCacheDao.saveNews(items(1, 3), channel);
        String url = news(2).getLink();

        // Saving the same URL from the news list and then from favourites returns one positive id
        // for both, so the second call updates rather than adds a row.
        long fromList = ArticleDao.insertOrUpdate(url, news(2).toJson().toString(), ArticleSource.NewsList);
        long fromCollect = ArticleDao.insertOrUpdate(url, news(2).toJson().toString(), ArticleSource.Collect);
        assertTrue(fromList > 0);
        assertEquals(fromList, fromCollect);

        // what the feed and the detail page do when an article is opened
        ArticleDao.setReadState(url, true);
        List<ReadItem> page = NewsCacheDao.queryNewsAfter(channel, "");
        assertEquals(3, page.size());
        for (ReadItem item : page) {
            // The link is the assertion message; only the opened article, news(2), must show read
            // state 1 and the other two 0.
            assertEquals(item.getLink(), item.getLink().equals(url) ? 1 : 0, ((NewsEntity) item).getReadState());
        }
    }

    @Test
    public void newsCacheGivesPagesOfSixteenNewestFirst() throws Exception {
        NewsCacheDao.saveNews(items(1, 20), channel);

        List<ReadItem> first = NewsCacheDao.queryNewsAfter(channel, "");
        // With 20 saved, news 20 down to 5 fill the first page of 16, and asking after news 5's
        // link gives the remaining 4, down to news 1.
        assertEquals(16, first.size());
        assertEquals(news(20).getLink(), first.get(0).getLink());
        assertEquals(news(5).getLink(), first.get(15).getLink());
        List<ReadItem> more = NewsCacheDao.queryNewsAfter(channel, first.get(15).getLink());
        assertEquals(Arrays.asList(news(4).getLink(), news(3).getLink(), news(2).getLink(), news(1).getLink()), links(more));
        // sent with the next refresh as end_stream_id
        assertEquals(news(19).getStreamId(), NewsCacheDao.getSecondItemId(channel));
        // A channel built as ChannelEntity(5, 0) has nothing saved, so its page is empty.
        assertTrue(NewsCacheDao.queryNewsAfter(new ChannelEntity(5, 0), "").isEmpty());

        // "not interested": only that article leaves the channel's cache
        NewsCacheDao.removeNews(Collections.singletonList(news(20).getLink()), channel);
        first = NewsCacheDao.queryNewsAfter(channel, "");
        assertEquals(news(19).getLink(), first.get(0).getLink());
        // After news 20 is dropped, the first page runs 19 to 4, leaving 3 to 1, three items, for
        // the next.
        assertEquals(3, NewsCacheDao.queryNewsAfter(channel, first.get(15).getLink()).size());
    }

    @Test
    public void favouritesFromTheDetailPageAndFromTheServer() throws Exception {
        // The server keeps what the collect report sent (DataServiceImpl.reportCollectAction),
        // the tag inside extend_json_data, and gives it back in favor_list.
        JSONObject withTag = newsJson(8).put("tag", new JSONObject().put("text", "热门").put("color", "ff6600").put("img", ""));
        CollectEntity reported = CollectEntity.create(NewsEntity.FACTORY.parseNews(withTag));
        NewsEntity n = reported.getNews();
        JSONObject favourite = new JSONObject().put("title", n.getTitle()).put("link", n.getLink())
                .put("type", n.getType()).put("img_list", n.getImageListText()).put("video_type", n.getVideoType())
                .put("pub_source", n.getPubSource()).put("channel", n.getChannelName()).put("openlink", n.getOpenLink())
                .put("favor_time", "1500000100").put("extend_json_data", reported.toDetailJson());
        CollectDao.saveAll(Collections.singletonList(CollectEntity.PARSER.parse(favourite)));
        // collected later on the detail page
        CollectDao.save(CollectEntity.create(news(7)));
        assertTrue(CollectDao.isCollected(news(7).getLink()));

        List<CollectEntity> all = CollectDao.getAll();
        assertEquals(2, CollectDao.getCount());
        // The favourite saved on the detail page lists ahead of the one with favor_time
        // 1500000100.
        assertEquals(news(7).getLink(), all.get(0).getLink());
        assertEquals(n.getLink(), all.get(1).getLink());
        assertNotNull(all.get(1).getNews().getTag());
        assertEquals("热门", all.get(1).getNews().getTag().getText());

        CollectDao.deleteByLink(news(7).getLink());
        assertFalse(CollectDao.isCollected(news(7).getLink()));
        assertEquals(1, CollectDao.getCount());
    }

    @Test
    public void readingHistoryGroupsByDayAndDeletesByLink() throws Exception {
        NewsCacheDao.saveNews(items(2, 2), channel);
        // Rows are stamped with the JVM's wall clock, which Robolectric's SystemClock does not move.
        ReadHistoryDao.addRecord(news(2));
        // Each sleep keeps consecutive stamps apart, since two adds within one millisecond could
        // tie and leave the order open.
        Thread.sleep(5);
        ReadHistoryDao.addRecord(news(1));
        Thread.sleep(5);
        ReadHistoryDao.addRecord(news(3));
        Thread.sleep(5);
        ReadHistoryDao.addRecord(news(1));

        List<ReadHistoryItem> history = ReadHistoryDao.loadHistory();
        // Four adds for three articles give one group header plus three rows: adding news(1) again
        // moves it to the top instead of adding a row.
        assertEquals(4, history.size());
        assertEquals(ReadHistoryItem.TYPE_GROUP, history.get(0).getType());
        assertEquals(news(1).getTitle(), history.get(1).getArticleTitle());
        assertEquals(news(3).getTitle(), history.get(2).getArticleTitle());
        assertEquals(news(2).getTitle(), history.get(3).getArticleTitle());

        // long press, delete: what ReadHistoryListActivity does
        ReadHistoryDao.removeRecord(history.get(1).getArticleLink());
        history = ReadHistoryDao.loadHistory();
        assertEquals(3, history.size());
        // With news(1) gone, the header stays, news 3 moves up and news 2 follows.
        assertEquals(news(3).getTitle(), history.get(1).getArticleTitle());

        ReadHistoryDao.clearAll();
        assertTrue(ReadHistoryDao.loadHistory().isEmpty());
        // the article is still in the news cache
        assertEquals(news(2).getLink(), NewsCacheDao.queryNewsAfter(channel, "").get(0).getLink());
    }

    @Test
    public void shareHistoryKeepsOneRowPerLink() throws Exception {
        ShareHistoryDb.addRecord(news(3));
        // Adding the same link again does not add a row, as the count of 2 below shows.
        ShareHistoryDb.addRecord(news(3));
        // The sleep makes news 4 strictly newer, so queryAll lists it first.
        Thread.sleep(5);
        ShareHistoryDb.addRecord(news(4));
        assertEquals(2, ShareHistoryDb.count());

        List<ShareRecord> all = ShareHistoryDb.queryAll();
        assertEquals(news(4).getLink(), all.get(0).getLink());
        assertEquals(news(4).getType(), all.get(0).getViewType());
        assertEquals(news(3).getLink(), all.get(1).getLink());

        ShareHistoryDb.deleteByLink(news(4).getLink());
        assertEquals(1, ShareHistoryDb.count());
        ShareHistoryDb.clearAll();
        assertEquals(0, ShareHistoryDb.count());
        assertTrue(ShareHistoryDb.queryAll().isEmpty());
    }

    /** An article as the "data" API sends it; a larger i is newer. */
    static JSONObject newsJson(int i) throws Exception {
        // type cycles through 0, 1, 2 with i, so news(4) has type 1; pub_time is 1500000000 + i
        // and stream_id is 1000 + i.
        return new JSONObject().put("title", "文章" + i).put("link", "http://mp.weixin.example/s?id=" + i)
                .put("type", i % 3).put("read_num", 100 + i).put("pub_time", String.valueOf(1500000000 + i))
                .put("stream_id", 1000 + i).put("pub_source", "健康号").put("openlink", "http://sa.example/wxpage/tc.php?id=" + i)
                .put("img_list", new JSONArray().put("http://img.example/" + i + ".jpg"));
    }

    static NewsEntity news(int i) throws Exception {
        return NewsEntity.FACTORY.parseNews(newsJson(i));
    }

    /** Articles from..to, newest first, as a refresh returns them. */
    private static List<ReadItem> items(int from, int to) throws Exception {
        List<ReadItem> list = new ArrayList<ReadItem>();
        // Counts down from to to from, so items(1, 3) gives news 3, 2, 1.
        for (int i = to; i >= from; i--) {
            list.add(news(i));
        }
        return list;
    }

    private static List<String> links(List<ReadItem> items) {
        List<String> links = new ArrayList<String>();
        for (ReadItem item : items) {
            links.add(item.getLink());
        }
        return links;
    }
}
