/*
 * Stores search queries in table search_info and reads them back newest first. addQuery deletes
 * any earlier row with the same text before inserting, so a repeated query is kept once and, as
 * the newest row, comes first in getRecent's descending _id order. Each method prints and swallows
 * its errors.
 */
package com.evrovan.health.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.base.database.BaseDatabase.DbSession;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryStore {

	public static String buildCreateTableSql() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("CREATE TABLE IF NOT EXISTS ").append("search_info").append(" (_id INTEGER PRIMARY KEY , ")
				.append("query").append(" TEXT").append(")");
		return strBuf.toString();
	}

	public static void addQuery(final String query) {
		try {
			DbSession session = AppDatabase.getSession();
			session.delete("search_info", "query=?", new String[] { query });
			ContentValues cv = new ContentValues();
			cv.put("query", query);
			session.insertOrThrow("search_info", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List<String> getRecent(int count) {
		Cursor cursor = null;
		List<String> result = new ArrayList<String>();
		try {
			// A positive count adds a LIMIT: getRecent(6) returns at most the six newest queries.
			// Zero or a negative count returns every row.
			String sql = (count > 0) ? "select query from search_info order by _id desc limit " + String.valueOf(count)
					: "select query from search_info order by _id desc";
			cursor = AppDatabase.getSession().rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					result.add(cursor.getString(0));
				}
			}
		} catch (Exception e) {
			// On error the rows read so far are returned, and the list is never null.
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	public static void clear() {
		try {
			AppDatabase.getSession().execSql("DELETE FROM search_info");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
