/*
 * Keeps a flat list of recommended search words in the app database table search_recommand_info,
 * one TEXT column per row keyed by _id. Every write goes through putWord, which deletes any row
 * holding the same word before inserting it, so each word is stored at most once. getAll returns
 * the words in the order the query yields them. Every public method catches and prints its own
 * exceptions instead of throwing.
 */
package com.evrovan.health.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.base.database.BaseDatabase.DbSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐词
 * 
 */
public class RecommandWordStore {

	/**
	 * Returns the DDL string; IF NOT EXISTS makes running it against an existing table harmless.
	 */
	public static String buildCreateTableSql() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("CREATE TABLE IF NOT EXISTS ").append("search_recommand_info").append(" (_id INTEGER PRIMARY KEY , ")
				.append("recommand_word").append(" TEXT").append(")");
		return strBuf.toString();
	}

	/**
	 * 添加推荐词
	 * 
	 */
	public static void addWord(final String query) {
		try {
			putWord(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete-then-insert keeps words unique without a UNIQUE constraint. Unlike addWord, this
	 * method lets exceptions propagate, which is how replaceAll learns that an insert failed.
	 */
	private static void putWord(final String query) {
		DbSession session = AppDatabase.getSession();
		session.delete("search_recommand_info", "recommand_word=?", new String[] { query });
		ContentValues cv = new ContentValues();
		cv.put("recommand_word", query);
		session.insertOrThrow("search_recommand_info", null, cv);
	}

	/**
	 * 替换所有推荐词
	 * 
	 */
	public static void replaceAll(final List<String> list) {
		// The old words are deleted inside the same transaction as the inserts.
		if (list != null && list.size() > 0) {
			// If any putWord throws, the catch skips setTransactionSuccessful, so the finally ends
			// the transaction without marking it successful.
			AppDatabase.getSession().beginTransaction();
			{
				try {
					AppDatabase.getSession().execSql("DELETE FROM search_recommand_info");
					for (String word : list) {
						putWord(word);
					}
					AppDatabase.getSession().setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					AppDatabase.getSession().endTransaction();
				}
			}
		} else {
			// A null or empty list just empties the table, with no transaction.
			clear();
		}
	}

	/**
	 * 获取所有的推荐词
	 */
	public static List<String> getAll() {
		Cursor cursor = null;
		List<String> result = new ArrayList<String>();
		try {
			cursor = AppDatabase.getSession().rawQuery("select recommand_word from search_recommand_info", null);
			// No rows or an error leave result empty; the method never returns null.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					result.add(cursor.getString(0));
				}
			}
		} catch (Exception e) {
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
			AppDatabase.getSession().execSql("DELETE FROM search_recommand_info");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
