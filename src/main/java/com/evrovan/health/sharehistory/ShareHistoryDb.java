/*
 * Stores which articles the user has shared: one row per link, holding the share time in
 * milliseconds and the id of the article saved through ArticleDao, whose JSON is joined back in
 * when reading. addRecord writes the article and the history row in one transaction and skips
 * links already present. queryAll rebuilds records newest first. deleteByLink and clearAll remove
 * rows and update the article's Share source in the same transaction. Failures inside the try
 * blocks are printed and turned into a fallback return value.
 */
package com.evrovan.health.sharehistory;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.base.database.ArticleDao;
import com.evrovan.health.read.entity.NewsEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareHistoryDb {

    private static final String TABLE_SHARE_HISTORY = "share_history";
    private static final String LINK = "newsLink";
    private static final String REF_ARTICLE_ID = "ref_article_id";
    private static final String SHARE_TIME = "shareTime";


    /**
     * IF NOT EXISTS lets this statement run again without failing when the table already exists.
     */
    public static String getCreateTableSql() {
        StringBuffer buff = new StringBuffer();
        buff.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SHARE_HISTORY).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(LINK).append(" TEXT ,")
                .append(REF_ARTICLE_ID).append(" INTEGER ,")
                .append(SHARE_TIME).append(" TEXT")
                .append(")");

        return buff.toString();
    }

    /**
     * 添加记录
     */
    public static boolean addRecord(NewsEntity article) {
        // Starts true, so a link that is already recorded reports success without writing
        // anything; only a null article or a failed write gives false.
        boolean success = true;
        if (article == null) {
            success = false;
        } else if (!exists(article.getLink())) {
            AppDatabase.getSession().beginTransaction();
            try {
                try {
                    // The article is saved first because the history row needs its row id; a
                    // result of -1 means that write failed, and no history row is added.
                    long ref_article_id = ArticleDao.insertOrUpdate(article.getLink(), article.toJson().toString(), ArticleDao.ArticleSource.Share);
                    if (ref_article_id != -1) {
                        ContentValues values = new ContentValues();
                        values.put(LINK, article.getLink());
                        values.put(REF_ARTICLE_ID, ref_article_id);
                        // Stored as the decimal text of epoch milliseconds, which
                        // ShareRecord.getShareTimeText parses back.
                        values.put(SHARE_TIME, "" + System.currentTimeMillis());
                        success = AppDatabase.getSession().insert(TABLE_SHARE_HISTORY, null, values) != -1;
                    } else {
                        success = false;
                    }
                } catch (Exception ex) {
                    success = false;
                    // Rethrowing skips setTransactionSuccessful, so the outer catch only logs and
                    // endTransaction does not commit the article write either.
                    throw ex;
                }
                AppDatabase.getSession().setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                AppDatabase.getSession().endTransaction();
            }
        }

        return success;
    }

    /**
     * 判断某文章是否已经存在历史记录中
     *
     * @param link
     */
    public static boolean exists(String link) {
        Cursor cursor = null;
        boolean recordsExistedFlag = false;
        try {
            // String.valueOf turns a null link into the text "null", so it only matches a row
            // holding that text. A query failure is logged and reported as not existing.
            cursor = AppDatabase.getSession().query(TABLE_SHARE_HISTORY, null, LINK + "=?", new String[]{String.valueOf(link)},
                    null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                recordsExistedFlag = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recordsExistedFlag;
    }

    public static List<ShareRecord> queryAll() {
        List<ShareRecord> ret = null;
        Cursor cursor = null;
        try {
            String sql = String.format("SELECT * FROM %s ORDER BY %s DESC", TABLE_SHARE_HISTORY, SHARE_TIME);
            // The join SQL comes from ArticleDao using the article id column; each row must expose
            // the share time and the article JSON in the ref_content column.
            sql = ArticleDao.buildJoinSql(REF_ARTICLE_ID, sql) + " ORDER BY " + SHARE_TIME + " DESC";
            cursor = AppDatabase.getSession().rawQuery(sql, null);
            // Returns null if the query fails before this point and an empty list when there are
            // no rows. Reading stops at the first row whose JSON cannot be parsed, keeping the
            // records read so far.
            ret = new ArrayList<ShareRecord>();
            while (cursor.moveToNext()) {
                String shareTime = cursor.getString(cursor.getColumnIndex(SHARE_TIME));
                String json = cursor.getString(cursor.getColumnIndex("ref_content"));
                NewsEntity entity = NewsEntity.FACTORY.fromJson(new JSONObject(json));
                // Rows whose JSON the factory cannot turn into an entity are skipped rather than
                // shown.
                if (entity != null) {
                    ret.add(new ShareRecord(shareTime, entity));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    public static void clearAll() {
        // Links are read before the delete because the rows holding them are gone afterwards, and
        // ArticleDao needs them to update the Share source of those articles.
        ArrayList<String> orginLinks = queryAllLinks();

        AppDatabase.getSession().beginTransaction();
        try {
            AppDatabase.getInstance().execSqlQuietly("DELETE FROM " + TABLE_SHARE_HISTORY);
            ArticleDao.updateSourceBatch(orginLinks, ArticleDao.ArticleSource.Share);
            AppDatabase.getSession().setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            AppDatabase.getSession().endTransaction();
        }
    }

    private static ArrayList<String> queryAllLinks() {
        ArrayList<String> links = null;
        Cursor cursor = null;
        try {
            String columns[] = new String[]{LINK};
            cursor = AppDatabase.getSession().query(TABLE_SHARE_HISTORY, columns,
                    null, null, null, null, null);
            // Returns null when the query throws or yields no cursor; an empty table gives an
            // empty list.
            if (cursor != null) {
                links = new ArrayList<String>();
                if (cursor.moveToFirst()) {
                    do {
                        String link = cursor.getString(cursor.getColumnIndex(LINK));
                        links.add(link);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return links;
    }

    public static boolean deleteByLink(String link) {
        boolean success = false;
        if (!TextUtils.isEmpty(link)) {
            AppDatabase.getSession().beginTransaction();
            try {
                StringBuffer sql = new StringBuffer();
                // quotes inside the link are doubled so the SQL literal stays intact
                sql.append("DELETE FROM ").append(TABLE_SHARE_HISTORY)
                        .append(" WHERE ").append(LINK).append(" = ")
                        .append("'").append(link.replace("'", "''")).append("'");
                success = AppDatabase.getInstance().execSql(sql.toString());
                // The article source is updated only after the history delete succeeds, and both
                // happen inside one transaction.
                if (success) {
                    ArticleDao.updateSource(link, ArticleDao.ArticleSource.Share);
                }
                AppDatabase.getSession().setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                AppDatabase.getSession().endTransaction();
            }
        }
        return success;
    }

    /**
     * Counts rows by reading the cursor size of a link-only query; any failure yields 0, so
     * callers never see a negative count.
     */
    public static int count() {
        int count = 0;
        Cursor cursor = null;
        try {
            String columns[] = new String[]{LINK};
            cursor = AppDatabase.getSession().query(TABLE_SHARE_HISTORY, columns,
                    null, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            count = 0;
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ex) {
            }
        }

        return count;
    }
}
