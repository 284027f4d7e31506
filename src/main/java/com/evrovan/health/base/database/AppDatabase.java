/*
 * Process-wide singleton over BaseDatabase, built lazily from the application instance through a
 * holder class. Its helpers wrap insert, update, delete and raw SQL so that exceptions are printed
 * and turned into a false return instead of being thrown.
 */
package com.evrovan.health.base.database;

import android.content.ContentValues;
import android.content.Context;

import com.evrovan.health.app.HealthApplication;

import java.util.ArrayList;

public class AppDatabase extends BaseDatabase {

	private AppDatabase(Context context) {
		super(context);
	}

	public static AppDatabase getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * For callers that want the shared DbSession directly; its methods throw rather than returning
	 * false.
	 */
	public static DbSession getSession() {
		return getInstance().getDatabase();
	}

	public boolean updateRows(String tableName, ContentValues values, String whereClause,
			String[] whereArgs) {
		try {
			// The affected-row count is discarded, so true means only that nothing threw, even
			// when zero rows matched.
			database.update(tableName, values, whereClause, whereArgs);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean insertRow(String tableName, ContentValues values) {
		try {
			// SQLiteDatabase.insert reports failure as -1 rather than throwing, so true does not
			// prove a row was added. values is emptied afterwards, so the caller must not reuse
			// it.
			database.insert(tableName, null, values);
			values.clear();
			values = null;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean insertRows(String tableName, ArrayList<ContentValues> values_ary) {
		try {
			// Rows go in one by one with no transaction: an exception stops the loop, keeps
			// earlier rows and returns false. Each ContentValues is cleared after its insert.
			for (ContentValues values : values_ary) {
				database.insert(tableName, null, values);
				values.clear();
				values = null;
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean deleteRows(String tableName, String whereClause, String[] whereArgs) {
		try {
			database.delete(tableName, whereClause, whereArgs);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean execSql(String sql) {
		try {
			database.execSql(sql);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Same as execSql for callers that do not need the outcome.
	 */
	public void execSqlQuietly(String sql) {
		try {
			database.execSql(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The JVM initializes this class once, on first access, so only one AppDatabase is created
	 * even with concurrent first calls. HealthApplication.getInstance() must already be set by
	 * then.
	 */
	static class InstanceHolder {
		private static AppDatabase INSTANCE = new AppDatabase(HealthApplication.getInstance());
	}
}
