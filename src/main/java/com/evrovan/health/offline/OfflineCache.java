/*
 * Keeps page content in the SQLite table offline_cache as a size-bounded cache keyed by a string,
 * evicting the least recently touched entries. Every insert, update and successful load stamps the
 * row's pointer column with the next value of a counter stored in AppPrefs, so lower pointers mean
 * older access. When save meets a new key while 800 or more rows exist, it first deletes the 10
 * rows with the lowest pointers, all inside one transaction. createTableSql only builds the DDL,
 * and the table must exist before any other call.
 */
package com.evrovan.health.offline;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.base.database.AppDatabase;

public class OfflineCache {
    /**
     * Row count at which a save of a new key triggers eviction.
     */
    private static int maxEntries = 800;
    /**
     * Number of lowest-pointer rows removed by each eviction; with 800 rows and a new key, 10 go
     * and the insert leaves 791.
     */
    private static int deleteBatchSize = 10;

    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("offline_cache")
                .append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("key").append(" TEXT , ")
                .append("content")
                .append(" TEXT")
                .append(" , ").append("pointer").append(" INTEGER default 0")
                .append(")");
        return sb.toString();
    }

    /**
     * Returns false, and the transaction is rolled back by endTransaction, whenever the write
     * reports failure or any step throws; eviction is skipped when the key is already present,
     * because an update does not grow the table.
     */
    public static boolean save(String key, String content) {
        AppDatabase.getSession().beginTransaction();
        try {
            boolean existing = exists(key);
            if (count() >= maxEntries && !existing) {
                evictOldest();
            }
            boolean written = existing ? update(key, content) : insert(key, content);
            if (!written) {
                return false;
            }
            AppDatabase.getSession().setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            AppDatabase.getSession().endTransaction();
        }
    }

    /**
     * Returns the content of the first row for the key, or null when there is none or the query
     * fails; a hit also writes the row back with a fresh pointer, so reading counts as use for
     * eviction.
     */
    public static String load(final String key) {
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query("offline_cache", null,
                    "key=?", new String[] { String.valueOf(key) }, null, null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    // refreshes the access pointer of the entry
                    update(key, content);
                    return content;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A query failure, including a null cursor, is logged and reported as false.
     */
    public static boolean exists(String key) {
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query("offline_cache", null,
                    "key=?", new String[] { String.valueOf(key) }, null, null,
                    null);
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
     * Counts by reading every row; returns 0 when the query fails.
     */
    private static int count() {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query("offline_cache", null, null, null, null, null,
                    null);
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return count;
    }

    // drops the entries with the lowest access pointer
    private static boolean evictOldest() {
        try {
            String sql = "delete from " + "offline_cache" + " where _id in "
                    + "(" + "select _id from " + "offline_cache"
                    + " order by " + "pointer" + " limit 0," + deleteBatchSize + ")";
            AppDatabase.getSession().execSql(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Failures are ignored; the pointer counter in AppPrefs is not reset.
     */
    public static void clear() {
        try {
            AppDatabase.getInstance().execSqlQuietly("DELETE FROM offline_cache");
        } catch (Exception e) {
        }
    }

    /**
     * Reports true whenever the update call does not throw, whatever the number of matched rows.
     */
    private static boolean update(String key, String content) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("content", content);
            cv.put("pointer", nextPointer());
            AppDatabase.getSession().update("offline_cache", cv,
                    "key=?", new String[] { key });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean insert(String key, String content) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("key", key);
            cv.put("content", content);
            cv.put("pointer", nextPointer());
            return AppDatabase.getSession().insert("offline_cache", null, cv) != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each call advances the stored counter by one, so pointers keep rising across runs.
     */
    private static int nextPointer() {
        int pointer = AppPrefs.getInstance().getOfflineCachePointer() + 1;
        AppPrefs.getInstance().setOfflineCachePointer(pointer);
        return pointer;
    }

}
