/*
 * Stores articles keyed by the MD5 of their URL. Each row holds content, a read flag and a bit
 * mask of which lists reference it: NewsList, GzhNewsList, History, Share and Collect.
 * insertOrUpdate adds a source bit or creates the row. updateSource and updateSourceBatch rewrite
 * the source column through an SqlUtils expression and then delete rows whose source is 0.
 * buildJoinSql lets another query attach each article's read state and content.
 */
package com.evrovan.health.base.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.health.utils.SogouLog;
import com.evrovan.health.utils.SqlUtils;
import com.taltevel.common.util.HashUtils;

import java.util.ArrayList;
import java.util.List;

public class ArticleDao {
    public static final String TABLE_NAME = "article";

    private static final String COLUMN_ID = "_id";

    private static final String COLUMN_MD5 = "md5";

    private static final String COLUMN_CONTENT = "content";

    private static final String COLUMN_READ_STATE = "readState";

    private static final String COLUMN_SOURCE = "source";

    public static String createTableSql() {
        StringBuffer buf = new StringBuffer();
        // md5 is UNIQUE, so a second plain insert for the same URL would fail; insertOrUpdate
        // looks the row up first. readState and source start at 0.
        buf.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (").append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,").append(COLUMN_MD5).append(" TEXT UNIQUE,").append(COLUMN_CONTENT).append(" TEXT ,").append(COLUMN_READ_STATE).append(" INTEGER default 0 ,").append(COLUMN_SOURCE).append(" INTEGER default 0").append(")");
        return buf.toString();
    }

    /**
     * 已存在则把来源按位合并进 source，否则插入新记录；出错时返回 -1
     */
    public static long insertOrUpdate(String url, String html, ArticleSource source) {
        // Stays -1 when an exception occurs; SQLiteDatabase.insert also returns -1 on failure.
        long id = -1;

        String orderBy = null;
        Cursor cursor = null;
        try {
            // The URL itself is never stored; every lookup recomputes this hash, so callers must
            // pass the same URL string each time.
            String md5 = HashUtils.md5(url);
            cursor = AppDatabase.getSession().query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_MD5, COLUMN_SOURCE}, COLUMN_MD5 + "=?", new String[]{md5}, null, null, orderBy);
            if (cursor.moveToNext()) {
                // 记录在表中已经存在，更新源
                id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                int existSource = cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE));
                ContentValues values = new ContentValues();
                // 更新 source 为或之后的值
                values.put(COLUMN_SOURCE, existSource | source.getFlag());
                // Only the news-list source overwrites stored content; other sources keep the
                // existing HTML.
                if (source == ArticleSource.NewsList) {
                    values.put(COLUMN_CONTENT, html);
                }
                AppDatabase.getSession().update(TABLE_NAME, values, COLUMN_MD5 + "=?", new String[]{md5});
            } else {
                // 记录不存在，插入表
                ContentValues values = new ContentValues();
                values.put(COLUMN_MD5, md5);
                values.put(COLUMN_CONTENT, html);
                values.put(COLUMN_SOURCE, source.getFlag());
                // Returns the new row id, or -1 if the insert failed.
                id = AppDatabase.getSession().insert(TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            SogouLog.warn("insertOrUpdate article exception : " + e);
            id = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    public static boolean updateSource(String url, ArticleSource source) {
        String md5 = HashUtils.md5(url);
        // The new source value is whatever expression SqlUtils.buildLikeExpression produces for
        // this column and flag; this method does no bit arithmetic itself.
        String updateSql = String.format("UPDATE %s SET %s=%s WHERE %s='%s'", TABLE_NAME, COLUMN_SOURCE, SqlUtils.buildLikeExpression(COLUMN_SOURCE, "" + source.getFlag()), COLUMN_MD5, md5);
        AppDatabase.getSession().execSql(updateSql);

        // Deletes the row only when its source is now 0; true means exactly that one row was
        // removed.
        int deleteCount = AppDatabase.getSession().delete(TABLE_NAME, COLUMN_MD5 + "=? AND " + COLUMN_SOURCE + "=?", new String[]{md5, "0"});

        return deleteCount == 1;
    }

    public static int updateSourceBatch(List<String> urlList, ArticleSource source) {
        List<String> md5List = new ArrayList<String>(urlList.size());
        for (String url : urlList) {
            String md5 = HashUtils.md5(url);
            md5List.add(md5);
        }

        // The md5 list goes to SqlUtils.buildInClause together with 1000 and true, and the
        // returned string is used as the WHERE clause.
        String where = SqlUtils.buildInClause(COLUMN_MD5, md5List, 1000, true);

        String updateSql = String.format("UPDATE %s SET %s=%s WHERE %s", TABLE_NAME, COLUMN_SOURCE, SqlUtils.buildLikeExpression(COLUMN_SOURCE, "" + source.getFlag()), where);
        AppDatabase.getSession().execSql(updateSql);

        // This delete is not limited to the given URLs: every row in the table whose source is 0
        // is removed, and the count of all of them is returned.
        int deleteCount = AppDatabase.getSession().delete(TABLE_NAME, COLUMN_SOURCE + "=?", new String[]{"0"});

        return deleteCount;
    }

    /**
     * Does nothing when no row has this URL's hash.
     */
    public static void setReadState(String url, boolean read) {
        String md5 = HashUtils.md5(url);
        ContentValues values = new ContentValues();
        values.put(COLUMN_READ_STATE, read ? 1 : 0);
        AppDatabase.getSession().update(TABLE_NAME, values, COLUMN_MD5 + "=?", new String[]{md5});
    }

    public static String buildJoinSql(String innerTableName, String innerSql) {
        // innerTableName is used as the column of the inner result that is matched against
        // article._id. Example with "x": ... FROM (innerSql) tmpRetTable LEFT OUTER JOIN article
        // ON tmpRetTable.x = article._id. Unmatched rows get null in ref_readState and
        // ref_content.
        String sql = String.format("SELECT %1$s.*, %2$s.%3$s as ref_%3$s, %2$s.%4$s as ref_%4$s FROM (%5$s) %1$s LEFT OUTER JOIN %2$s ON %1$s.%6$s = %2$s.%7$s", "tmpRetTable", ArticleDao.TABLE_NAME, ArticleDao.COLUMN_READ_STATE, ArticleDao.COLUMN_CONTENT, innerSql, innerTableName, ArticleDao.COLUMN_ID);
        SogouLog.debug("sql = " + sql);
        return sql;
    }

    /**
     * Each value is a distinct bit, so several sources combine in one source column.
     */
    public enum ArticleSource {
        NewsList(0x01), GzhNewsList(0x02),
        History(0x04), Share(0x08), Collect(0x10);

        private int value;

        ArticleSource(int value) {
            this.value = value;
        }

        public int getFlag() {
            return value;
        }
    }

}
