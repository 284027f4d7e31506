/*
 * Caches news lists per channel and sub-channel. Each row in news_weixin ties a channel pair and a
 * news link to an article row kept through ArticleDao, which holds the item's JSON and read state.
 * saveNews keeps each channel under a cap, 800 rows for the default channel and 160 otherwise. It
 * clears or trims the oldest rows inside a transaction and then inserts every non-group item.
 * queryNews pages 16 rows at a time, starting after a given link, joins in the article content and
 * parses it back into ReadItem objects. Deleting by link goes through deleteNewsByLinks, which
 * also calls ArticleDao.updateSourceBatch for those links.
 */
package com.evrovan.health.read.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.base.database.ArticleDao;
import com.evrovan.health.read.adapter.ItemTypes;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.ReadItem;
import com.taltevel.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsCacheDao {
    private static final String TABLE_NEWS = "news_weixin";
    /**
     * Shared static value, overwritten by every saveNews call according to the channel being
     * saved.
     */
    public static int maxNewsCount = 800;// 最大缓存800条微信公众号新闻，多余的将被清理


    /**
     * news_time drives both paging order in queryNews and oldest-first deletion in trimNews.
     */
    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_NEWS);
        sb.append(" (");
        sb.append("_id");
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("channel_id");
        sb.append(" INTEGER default -1,");
        sb.append("channel_subid");
        sb.append(" INTEGER default -1,");
        sb.append("news_link");
        sb.append(" TEXT ,");
        sb.append("ref_article_id");
        sb.append(" INTEGER ,");
        sb.append("news_time");
        sb.append(" TEXT");
        sb.append(")");
        return sb.toString();
    }

    /**
     * 获取第二条新闻ID
     */
    public static int getSecondItemId(ChannelEntity channel) {
        // An empty link normally matches no stored row, so findNewsPosition yields 0 and the first
        // page is read; the second item's stream id is returned, or -1 with fewer than two items.
        final ArrayList<ReadItem> entities = queryNewsAfter(channel, "");
        if (entities != null && entities.size() > 1) {
            final ReadItem entity = entities.get(1);
            if (entity != null) {
                return entity.getStreamId();
            }
        }
        return -1;
    }

    public static ArrayList<ReadItem> queryNewsAfter(ChannelEntity channel, String link) {
        return queryNews(channel, link, null);
    }

    public static ArrayList<ReadItem> queryNews(ChannelEntity channel, String link, int[] types) {
        ArrayList<ReadItem> list = new ArrayList<ReadItem>();
        Cursor c = null;
        try {
            // The offset is one past the matched link's index in newest-first order; if the link
            // is third newest (index 2), the page starts at offset 3, and an unknown link starts
            // at 0.
            int position = findNewsPosition(channel, link);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(
                    "SELECT * FROM %s  WHERE channel_id=" + channel.getChannelId()
                    + " AND channel_subid=" + channel.getSubId() + " ORDER BY news_time DESC LIMIT "
                            + position + ",16", new Object[]{TABLE_NEWS}));
            // ArticleDao.buildJoinSql joins the page to the article data through ref_article_id;
            // the loop below reads the ref_content and ref_readState columns from that result.
            String sql = ArticleDao.buildJoinSql("ref_article_id",
                    sb.toString());
            ReadItem entity;
            c = AppDatabase.getSession().rawQuery(sql, null);
            while (c.moveToNext()) {
                String json = c.getString(c.getColumnIndex("ref_content"));
                int readState = c.getInt(c.getColumnIndex("ref_readState"));
                // Rows whose JSON does not parse are skipped, and the type filter runs after the
                // 16-row limit, so a page can hold fewer than 16 items.
                entity = ReadItem.parseJson(json);
                if (entity != null) {
                    // A null or empty types array keeps every parsed item.
                    if (CollectionUtils.isNotEmpty(types)) {
                        boolean matched = false;
                        for (int type : types) {
                            if (type == entity.getType()) {
                                matched = true;
                                break;
                            }
                        }
                        if (!matched) {
                            continue;
                        }
                    }
                    if (entity instanceof NewsEntity) {
                        ((NewsEntity) entity).setReadState(readState);
                    }
                    list.add(entity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Deletes every link of the channel pair; returns false when the channel has no rows.
     */
    public static boolean clearChannel(ChannelEntity channel) {
        List<String> links = getAllLinks(channel);
        return deleteNewsByLinks(links, channel);
    }

    public static int findNewsPosition(ChannelEntity channel, String link) {
        Cursor cu = null;
        int position = 0;
        try {
            final String where = "channel_id =? and channel_subid =?";
            final String[] whereArgs = new String[] {
                    String.valueOf(channel.getChannelId()), String.valueOf(channel.getSubId())
            };
            cu = AppDatabase.getSession().queryDistinct(TABLE_NEWS, null, where,
                    whereArgs, null, null, "news_time desc", null);
            // Walks the rows newest first, comparing each news_link to the target and advancing
            // the cursor only after a mismatch; 0 is returned when nothing matches or on error.
            if (cu != null && cu.moveToFirst()) {
                int count = cu.getCount();
                for (int i = 0; i < count; i++) {
                    final String l = cu.getString(cu.getColumnIndex("news_link"));
                    if (l.equals(link)) {
                        position = i + 1;
                        break;
                    }
                    cu.moveToNext();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu != null) {
                cu.close();
            }
        }
        return position;
    }

    /**
     * Returns 0 if the query throws.
     */
    private static int countNews(ChannelEntity channel) {
        Cursor c = null;
        try {
            c = AppDatabase.getSession().query(TABLE_NEWS, null,
                    "channel_id=? AND channel_subid=?",
                    new String[] {
                    String.valueOf(channel.getChannelId()),
                    String.valueOf(channel.getSubId())
            }, null, null, null);
            return c.getCount();
        } catch (Exception e) {
            return 0;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Deletes the n oldest rows of the channel pair by news_time.
     */
    public static boolean trimNews(ChannelEntity channel, int n) {
        boolean b = false;
        try {
            String where = "channel_id=" + channel.getChannelId() + " AND "
                    + "channel_subid=" + channel.getSubId();
            String sql = "DELETE FROM news_weixin WHERE _ID IN "
                    + "(SELECT _ID FROM news_weixin WHERE " + where + " ORDER BY news_time"
                    + " LIMIT 0," + n + ")";
            AppDatabase.getSession().execSql(sql);
            b = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Cap example for a non-default channel (160): with 150 cached and 30 new, 20 oldest rows are
     * trimmed first. A batch of 200 clears the channel and keeps the first 160 entities.
     */
    public static boolean saveNews(List<ReadItem> entities, ChannelEntity channel) {
        if (channel.isSameChannel(ChannelEntity.createDefault())) {
            maxNewsCount = 800;
        } else {
            maxNewsCount = 160;
        }
        final int size = entities.size();
        AppDatabase.getSession().beginTransaction();
        try {
            if (size > maxNewsCount) { // 最新批新闻超过最大缓存量
                clearChannel(channel);
                entities = entities.subList(0, maxNewsCount); // 保留最新的n条
            } else {
                int cached = countNews(channel);
                if (cached + size > maxNewsCount) {
                    trimNews(channel, cached + size - maxNewsCount);
                }
            }

            for (ReadItem entity : entities) {
                // Group-type items are never cached.
                if (entity.getType() != ItemTypes.VIEW_TYPE_GROUP) {
                    insertNews(channel, entity);
                }
            }
            AppDatabase.getSession().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            AppDatabase.getSession().endTransaction();
        }
        return true;
    }

    /**
     * ArticleDao.insertOrUpdate returns the article id, and -1 there means no news row is written
     * and false is returned.
     */
    private static boolean insertNews(ChannelEntity channel, ReadItem entity) {
        boolean b = false;
        String link = entity.getLink();
        String jsonString = entity.toJson().toString();
        long articleId = ArticleDao.insertOrUpdate(link, jsonString,
                ArticleDao.ArticleSource.NewsList);
        if (articleId != -1) {
            // A link already cached for the channel (a refresh repeats the newest page) keeps one row.
            AppDatabase.getInstance().deleteRows(TABLE_NEWS, "channel_id =? and channel_subid =? and news_link =?",
                    new String[] { String.valueOf(channel.getChannelId()), String.valueOf(channel.getSubId()), link });
            ContentValues values = new ContentValues();
            values.put("channel_id", channel.getChannelId());
            values.put("channel_subid", channel.getSubId());
            values.put("news_link", link);
            values.put("news_time", entity.getPubTime());
            values.put("ref_article_id", articleId);
            long id = AppDatabase.getSession().insert(TABLE_NEWS, null, values);
            if (id != -1) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Only links that already exist in the channel are deleted; when none match, deleteNewsByLinks
     * gets an empty list and returns false.
     */
    public static boolean removeNews(List<String> links, ChannelEntity channel) {
        List<String> removedLinks = filterExistingLinks(links, channel);
        return deleteNewsByLinks(removedLinks, channel);
    }

    /**
     * Returns false only for a null or empty list. Otherwise it deletes each link's rows for the
     * channel pair, then calls ArticleDao.updateSourceBatch with the NewsList source, all in one
     * transaction.
     */
    private static boolean deleteNewsByLinks(List<String> links, ChannelEntity channel) {
        boolean b = true;
        if (links != null && links.size() > 0) {
            AppDatabase.getSession().beginTransaction();
            try {
                String where = "channel_id =? and channel_subid =? and news_link =?";
                for (String link : links) {
                    String[] whereArgs = new String[] { String.valueOf(channel.getChannelId()), String.valueOf(channel.getSubId()), link };
                    AppDatabase.getInstance().deleteRows(TABLE_NEWS, where, whereArgs);
                }
                ArticleDao.updateSourceBatch(links, ArticleDao.ArticleSource.NewsList);
                AppDatabase.getSession().setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AppDatabase.getSession().endTransaction();
            }
        } else {
            b = false;
        }
        return b;
    }
    /**
     * Returns null for null or empty links or a null channel. Otherwise it returns the subset of
     * links found in the channel and sub-channel's stored rows, which is empty on error.
     */
    private static List<String> filterExistingLinks(List<String> links, ChannelEntity channel) {

        if (links == null || links.size() == 0 || channel == null) {
            return null;
        }

        List<String> existLinks = new ArrayList<String>();
        Cursor c = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Positional arguments: 1 is the selected column, 2 the table, 3 and 4 the channel id
            // test, 6 the sub-id and 5 the quoted link list; the ids are compared as quoted text.
            sb.append(String.format(
                    "SELECT %1$s FROM %2$s WHERE %3$s='%4$s' AND channel_subid='%6$s' AND %1$s IN(%5$s)",
                    "news_link",
                    TABLE_NEWS,
                    "channel_id",
                    channel.getChannelId(),
                    quoteAndJoin(links),
                    channel.getSubId()));
            c = AppDatabase.getSession().rawQuery(sb.toString(), null);
            if (c != null) {
                while (c.moveToNext()) {
                    existLinks.add(c.getString(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return existLinks;
    }

    /**
     * Returns distinct news_link values for the channel pair, null for a null channel, and
     * whatever was collected before an error.
     */
    private static List<String> getAllLinks(ChannelEntity channel) {
        if (channel == null) {
            return null;
        }

        List<String> links = new ArrayList<String>();
        Cursor cu = null;
        try {
            final String where = "channel_id =? and channel_subid =?";
            final String[] whereArgs = new String[] { String.valueOf(channel.getChannelId()), String.valueOf(channel.getSubId()) };

            String[] cols = new String[] {
                    "news_link",
            };
            cu = AppDatabase.getSession().queryDistinct(TABLE_NEWS, cols, where,
                    whereArgs, null, null, null, null);
            if (cu != null) {
                while (cu.moveToNext()) {
                    links.add(cu.getString(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu != null) {
                cu.close();
            }
        }
        return links;
    }

    /**
     * Builds a comma-separated SQL list of quoted links. For example, [a, b'c] becomes 'a','b''c',
     * and a null element is appended as the text null inside quotes.
     */
    private static String quoteAndJoin(List<String> links) {
        StringBuilder sb = new StringBuilder();
        int size = links.size();
        String link;
        for (int i = 0; i < size; i++) {
            sb.append("'");
            link = links.get(i);
            // 转义单引号，防止链接破坏SQL语句
            sb.append(link != null ? link.replace("'", "''") : link);
            sb.append("'");
            if (i < size - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
