/*
 * Keeps a capped log of read articles in the read_history table, where each row holds a link, the
 * id of an article row stored through ArticleDao, and a read time kept as a millisecond string.
 * addRecord either refreshes the time of a link already in the log, or trims the oldest row once
 * the cap is reached and then stores the article and inserts a history row in one transaction.
 * loadHistory joins the log with stored article content and returns items newest first, with a
 * group header before each new day. removeRecord and clearAll delete rows and, in the same
 * transaction, pass the affected links to ArticleDao with the History source.
 */
package com.evrovan.health.readhistory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.base.database.ArticleDao;
import com.evrovan.health.read.entity.NewsEntity;
import com.taltevel.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 历史记录
 */
public class ReadHistoryDao {

    /**
     * readTime is stored as TEXT, so sorting on it compares strings, which matches numeric order
     * only while every stored millisecond value has the same number of digits.
     */
    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("read_history");
        sb.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("newsLink").append(" TEXT ,");
        sb.append("ref_article_id").append(" INTEGER ,");
        sb.append("readTime").append(" TEXT");
        sb.append(")");

        return sb.toString();
    }

    /**
     * addRecord compares countRecords against this cap and removes one oldest row before inserting
     * a new link, so the table holds at most 300 rows when every add goes through it.
     */
    private static int maxRecords = 300;

    /**
     * Counts by querying the newsLink column of every row and reading the cursor size; any failure
     * yields 0, which makes addRecord skip trimming.
     */
    public static int countRecords() {
        int count = 0;
        Cursor cursor = null;

        try {
            String[] columns = new String[]{"newsLink"};
            cursor = AppDatabase.getSession().query("read_history", columns, null, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e2) {
                // closing failures are ignored
            }
        }
        return count;
    }

    /**
     * Matches cid against newsLink; an empty or null value returns false without a query, and a
     * failed query also returns false, so addRecord then takes the insert path.
     */
    public static boolean isRecorded(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return false;
        }

        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query("read_history", null,
                    "newsLink=?", new String[]{cid}, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The subquery is wrapped by ArticleDao.buildJoinSql, whose result must expose a ref_content
     * column; the outer ORDER BY sorts the joined rows because subquery order is not guaranteed to
     * survive a join. Returns null if the query fails before the list is created, or the items
     * built so far if a later row fails.
     */
    public static List<ReadHistoryItem> loadHistory() {
        Cursor c = null;
        List<ReadHistoryItem> data = null;

        try {
            String sql = ArticleDao.buildJoinSql("ref_article_id",
                    String.format("SELECT * FROM %s ORDER BY %s DESC", "read_history", "readTime")) + " ORDER BY readTime DESC";

            c = AppDatabase.getSession().rawQuery(sql, null);

            data = new ArrayList<>();
            long lastShowTime = 0;
            while (c.moveToNext()) {
                String readTime = c.getString(c.getColumnIndex("readTime"));
                long time;
                // lastShowTime of 0 marks the first row, which always gets a header; afterwards a
                // header is added only when the day start changes, e.g. reads at 21:00 and 09:00
                // on one day and 23:00 the day before give header, item, item, header, item.
                if (lastShowTime == 0) {
                    time = DateUtils.toDayStart(Long.parseLong(readTime));
                    data.add(ReadHistoryItem.createGroup(readTime));
                } else {
                    time = DateUtils.toDayStart(Long.parseLong(readTime));
                    if (lastShowTime != time) {
                        data.add(ReadHistoryItem.createGroup(readTime));
                    }
                }
                lastShowTime = time;
                String content = c.getString(c.getColumnIndex("ref_content"));
                // A malformed ref_content throws a JSON exception, which ends the loop through the
                // catch below.
                NewsEntity entity = NewsEntity.FACTORY.fromJson(new JSONObject(content));
                if (entity != null) {
                    data.add(new ReadHistoryItem(readTime, entity));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return data;
    }

    /**
     * Returns true only when the readTime update or the new row insert succeeded; a null entity
     * returns false.
     */
    public static boolean addRecord(NewsEntity entity) {
        boolean success = false;
        if (entity != null) {

            // 超过上限，删除早期的数据
            int count = countRecords();
            // Checked before trimming so that re-reading a logged link never evicts another row.
            boolean recorded = isRecorded(entity.getLink());
            if (count >= maxRecords && !recorded) {
                trimOldest();
            }

            if (recorded) {
                ContentValues values = new ContentValues();
                // Only readTime changes, which moves the link to the top of the history; the
                // stored article content is not rewritten.
                values.put("readTime",
                        "" + System.currentTimeMillis());
                String[] whereArgs = {String.valueOf(entity.getLink())};
                success = AppDatabase.getInstance()
                        .updateRows("read_history", values, "newsLink =? ", whereArgs);
            } else {
                // The article row and the history row are committed together; when insertOrUpdate
                // returns -1 the transaction still commits with nothing inserted, and success
                // stays false.
                AppDatabase.getSession().beginTransaction();
                try {
                    long articleId = ArticleDao.insertOrUpdate(entity.getLink(), entity.toJson().toString(), ArticleDao.ArticleSource.History);
                    if (articleId != -1) {
                        ContentValues values = new ContentValues();
                        values.put("newsLink", entity.getLink());
                        values.put("ref_article_id", articleId);
                        values.put("readTime", "" + System.currentTimeMillis());
                        long rowId = AppDatabase.getSession().insert("read_history", null, values);
                        success = rowId != -1;
                    }
                    AppDatabase.getSession().setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    AppDatabase.getSession().endTransaction();
                }
            }
        }

        return success;
    }

    private static void trimOldest() {
        String link = null;
        // Ascending readTime with limit 0,1 selects the single oldest row.
        String sql = "select * from read_history order by readTime limit 0,1";
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext()) {
                link = cursor.getString(cursor.getColumnIndex("newsLink"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e2) {
                // closing failures are ignored
            }
        }

        // If the query failed or the table was empty, link is null and removeRecord returns
        // without deleting.
        removeRecord(link);
    }


    public static boolean removeRecord(String link) {
        boolean success = false;
        if (!TextUtils.isEmpty(link)) {

            AppDatabase.getSession().beginTransaction();
            try {
                // sqlEscapeString quotes the link, so a link containing quotes cannot break out of
                // the literal.
                String sql = "DELETE FROM read_history WHERE newsLink = " + DatabaseUtils.sqlEscapeString(link);

                success = AppDatabase.getInstance().execSql(sql);
                // ArticleDao is told about the History source only after the delete reports
                // success, inside the same transaction.
                if (success) {
                    ArticleDao.updateSource(link, ArticleDao.ArticleSource.History);
                }
                AppDatabase.getSession().setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AppDatabase.getSession().endTransaction();
            }
        }

        return success;
    }


    public static void clearAll() {
        // Links are collected before the delete, since afterwards the table is empty and they
        // could not be read.
        ArrayList<String> idList = listNewsLinks();
        AppDatabase.getSession().beginTransaction();
        try {

            String sql = "DELETE FROM read_history";
            AppDatabase.getInstance().execSqlQuietly(sql);
            ArticleDao.updateSourceBatch(idList, ArticleDao.ArticleSource.History);
            AppDatabase.getSession().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppDatabase.getSession().endTransaction();
        }
    }

    /**
     * Returns an empty list for an empty table and null if the query throws; the loop reads the
     * current row before advancing, so the first row is not skipped.
     */
    private static ArrayList<String> listNewsLinks() {
        Cursor cursor = null;
        ArrayList<String> data = null;
        try {
            String[] colums = {"newsLink"};
            cursor = AppDatabase.getSession().query("read_history", colums, null, null, null, null, null);

            if (cursor != null) {
                data = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    for (; ; ) {
                        String id = cursor.getString(cursor.getColumnIndex("newsLink"));
                        data.add(id);
                        if (!cursor.moveToNext()) {
                            break;
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return data;
    }
}
