/*
 * Records which downloaded resources exist in the SQLite table wechat_res, holding type, name and
 * MD5 per row. hasResource answers from an in-memory list of names that is filled from the table
 * on its first call. saveEntry and deleteEntry update that list alongside the table, but only once
 * it has been loaded; before that, the first hasResource reads the table and sees their effect.
 * The list is static and unsynchronized, so it is shared by every caller.
 */
package com.evrovan.health.offline;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.utils.SogouLog;

import java.util.ArrayList;
import java.util.HashMap;

public class ResTable {
    /**
     * Null means not loaded yet; it also stays null when loading fails, so the next hasResource
     * retries the query.
     */
    private static ArrayList<String> cachedNames = null;

    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("wechat_res")
          .append(" (")
          .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
          .append("res_type").append(" TEXT,")
          .append("res_name").append(" TEXT,")
          .append("res_md5").append(" TEXT")
          .append(")");
        return sb.toString();
    }

    /**
     * Empty names are always reported as missing.
     */
    public static boolean hasResource(String resName) {
        if (!TextUtils.isEmpty(resName)) {
            if (cachedNames == null) {
                cachedNames = loadNames();
            }
            if (cachedNames != null && cachedNames.contains(resName)) {
                return true;
            }
        }
        return false;
    }

    private static void addCachedName(String resName) {
        if (!TextUtils.isEmpty(resName)) {
            if (cachedNames != null && !cachedNames.contains(resName)) {
                cachedNames.add(resName);
            }
        }
    }

    private static void removeCachedName(String resName) {
        if (!TextUtils.isEmpty(resName)) {
            if (cachedNames != null && cachedNames.contains(resName)) {
                cachedNames.remove(resName);
            }
        }
    }

    /**
     * Returns null when the query throws or gives no cursor, and an empty list when the table is
     * empty.
     */
    private static ArrayList<String> loadNames() {
        ArrayList<String> list = null;
        Cursor cursor = null;
        try {
            String[] columns = { "res_name" };
            cursor = AppDatabase.getSession().query("wechat_res", columns, null, null, null, null, null);
            if (cursor != null) {
                list = new ArrayList<String>();
                String resName = null;
                if (cursor.moveToFirst()) {
                    do {
                        resName = cursor.getString(cursor.getColumnIndex("res_name"));
                        list.add(resName);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Maps resource name to stored MD5; when a name occurs in more than one row, the last row read
     * wins. Returns null on failure.
     */
    public static HashMap<String, String> loadResMap() {
        HashMap<String, String> map = null;
        Cursor cursor = null;
        try {
            String[] columns = { "res_type", "res_name", "res_md5" };
            cursor = AppDatabase.getSession().query("wechat_res", columns, null, null, null, null, null);
            if (cursor != null) {
                map = new HashMap<String, String>();
                String resName = null;
                String resMd5 = null;
                if (cursor.moveToFirst()) {
                    do {
                        resName = cursor.getString(cursor.getColumnIndex("res_name"));
                        resMd5 = cursor.getString(cursor.getColumnIndex("res_md5"));
                        SogouLog.info("ResTable -> getResHashMap : " + resName + " : " + resMd5);
                        map.put(resName, resMd5);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * The name is added to the cached list before the insert, whether or not the insert succeeds.
     */
    public static boolean saveEntry(ResEntry entry) {
        if (entry == null) {
            return false;
        }

        addCachedName(entry.getName());

        ContentValues cv = new ContentValues();
        cv.put("res_type", entry.getType());
        cv.put("res_name", entry.getName());
        cv.put("res_md5", entry.getMd5());
        return AppDatabase.getInstance().insertRow("wechat_res", cv);
    }

    public static boolean deleteEntry(String resName) {
        if (TextUtils.isEmpty(resName)) {
            return false;
        }

        removeCachedName(resName);

        // quotes are doubled so the name stays inside the SQL string literal
        StringBuffer sql = new StringBuffer();
        sql.append("DELETE FROM ").append("wechat_res")
           .append(" WHERE ").append("res_name").append(" = '").append(resName.replace("'", "''")).append("'");
        return AppDatabase.getInstance().execSql(sql.toString());
    }
}
