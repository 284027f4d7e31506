/*
 * Stores the serialized app config as a single row of an SQLite table, next to its version number.
 * saveConfig inserts the row the first time and overwrites it afterwards, deciding which by asking
 * getStoredVersion. loadConfigJson and getStoredVersion read the first row. Callers pass and
 * receive raw JSON text; turning it into AppConfig happens in ConfigProviderImpl.
 */
package com.evrovan.health.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.health.base.database.AppDatabase;

import org.json.JSONObject;

/**
 * Persistence DAO for serialized app config.
 */
public class ConfigDao {

    private final static String TABLE_CONFIG = "table_config";

    private final static String VERSION = "version";
    private final static String JSON_CONTENT = "json_content";

    /**
     * Creates the table only if it does not exist yet; the version column defaults to 0.
     */
    public static String getCreateTableSql() {
        return new StringBuffer().append("CREATE TABLE IF NOT EXISTS ")
                .append(TABLE_CONFIG)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(VERSION).append(" INTEGER default 0 , ")
                .append(JSON_CONTENT).append(" TEXT")
                .append(")").toString();
    }

    /**
     * Reads version from the top level of the JSON, or 0 if absent. A stored version of -1 means
     * there is no row, so one is inserted. Any other value updates every row with no where clause,
     * which keeps the table at one row. Returns false when the text is not valid JSON or the
     * database call throws.
     */
    public static boolean saveConfig(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int newVersion = jsonObject.optInt(VERSION);
            int oldVersion = getStoredVersion();

            ContentValues contentValues = new ContentValues();
            contentValues.put(VERSION, newVersion);
            contentValues.put(JSON_CONTENT, json);
            if (oldVersion == -1) {
                AppDatabase.getSession().insert(TABLE_CONFIG, null, contentValues);
            } else {
                AppDatabase.getSession().update(TABLE_CONFIG, contentValues, null, null);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the content of the first row, or null when the table is empty or the query fails;
     * the cursor is closed in every case.
     */
    public static String loadConfigJson() {
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query(TABLE_CONFIG, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(JSON_CONTENT);
                return String.valueOf(cursor.getString(index));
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
     * Returns -1 when there is no row or the query fails, which saveConfig relies on to choose
     * insert over update.
     */
    public static int getStoredVersion() {
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query(TABLE_CONFIG, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(VERSION);
                return cursor.getInt(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }
}
