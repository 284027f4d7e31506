/*
 * Owns the app's single SQLite database file at schema version 4 and hands out a DbSession that
 * reopens the connection on demand before each call. The constructor opens the database through
 * OpenHelper. OpenHelper creates every table on first use, migrates step by step from 2 to 3 to 4,
 * and drops and recreates all tables on a downgrade or a failed migration. AppDatabase keeps one
 * instance, so every caller of its session shares one connection.
 */
package com.evrovan.health.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrovan.health.collect.CollectDao;
import com.evrovan.health.config.ConfigDao;
import com.evrovan.health.offline.OfflineCache;
import com.evrovan.health.offline.ResTable;
import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.cache.CityHistoryDao;
import com.evrovan.health.read.cache.CourseDao;
import com.evrovan.health.read.cache.NewsCacheDao;
import com.evrovan.health.readhistory.ReadHistoryDao;
import com.evrovan.health.search.RecommandWordStore;
import com.evrovan.health.search.SearchHistoryStore;
import com.evrovan.health.sharehistory.ShareHistoryDb;

import java.util.ArrayList;

public class BaseDatabase {
	protected Context context;
	protected DbSession database;
	private OpenHelper openHelper;
	/**
	 * Static, so it serializes openDatabase across all instances, not just within one.
	 */
	private static final Object lock = new Object();

	public BaseDatabase(Context context) {
		this.context = context;
		if (this.database == null) {
			this.database = new DbSession();
		}
		// A new DbSession has no connection yet, so construction always opens the database.
		if (!this.database.isOpen()) {
			openDatabase();
		}
	}

	public DbSession getDatabase() {
		return this.database;
	}

	public void openDatabase() throws SQLException {
		// Each call builds a new helper, and DbSession.ensureOpen uses this latest helper when it
		// has to reopen.
		this.openHelper = new OpenHelper(this.context);
		synchronized (lock) {
			try {
				if ((this.database != null) && (this.database.isOpen())) {
					this.database.closeDb();
				}
				// getWritableDatabase runs onCreate, onUpgrade or onDowngrade as needed before
				// returning.
				this.database.setDatabase(this.openHelper.getWritableDatabase());
			} catch (Exception ex) {
				try {
					// A single retry after 1.5 seconds. If it also fails, the error is only
					// printed, and the session has no connection until a later ensureOpen
					// succeeds.
					Thread.sleep(1500L);
					if ((this.database != null) && (this.database.isOpen())) {
						this.database.closeDb();
					}
					this.database.setDatabase(this.openHelper.getWritableDatabase());
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}
		}
	}

	protected class OpenHelper extends SQLiteOpenHelper {

		Context context = null;

		public OpenHelper(Context context) {
			// Version 4 drives the callbacks below: a new file runs onCreate, a lower stored
			// version runs onUpgrade, and a higher one runs onDowngrade.
			super(context, "sogouhealth.db", null, 4);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			createAllTables(database);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		/**
		 * Builds the latest schema in one pass, so it must include every table that the upgrade
		 * steps add.
		 */
		private void createAllTables(SQLiteDatabase db) {
			db.execSQL(NewsCacheDao.createTableSql());
			db.execSQL(CollectDao.createTableSql());
			db.execSQL(ChannelDao.getCreateTableSql());
			db.execSQL(ReadHistoryDao.createTableSql());
			db.execSQL(ResTable.createTableSql());
			db.execSQL(OfflineCache.createTableSql());
			db.execSQL(ConfigDao.getCreateTableSql());
			db.execSQL(ShareHistoryDb.getCreateTableSql());
			db.execSQL(ArticleDao.createTableSql());

			// 创建搜索历史表和词库表
			db.execSQL(SearchHistoryStore.buildCreateTableSql());
			db.execSQL(RecommandWordStore.buildCreateTableSql());

			// 课程页
			db.execSQL(CourseDao.createTableSql());

			// 常用城市
			db.execSQL(CityHistoryDao.createTableSql());
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				// Any downgrade discards all stored data.
				dropAllTables(db);
				createAllTables(db);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				// Steps chain: from 2 the v3 step runs, oldVersion becomes 3, and the v4 step
				// follows. From 3 only the v4 step runs. A stored version of 1 matches neither
				// branch, so the schema stays as it is.
				if (newVersion > oldVersion) {
					if (oldVersion == 2) {
						upgradeToV3(db);
						oldVersion = 3;
					}
					if (oldVersion == 3) {
						addReadTable(db);
					}
				} else if (oldVersion > newVersion) {
					dropAllTables(db);
					createAllTables(db);
				}
			} catch (Exception ex) {
				// If any step throws, every table is dropped and rebuilt, losing stored data
				// rather than leaving a half-migrated schema.
				dropAllTables(db);
				createAllTables(db);
				ex.printStackTrace();
			}
		}

		/**
		 * v2 升级到 v3
		 */
		private void upgradeToV3(SQLiteDatabase db) {
			// 创建搜索历史表和词库表
			db.execSQL(SearchHistoryStore.buildCreateTableSql());
			db.execSQL(RecommandWordStore.buildCreateTableSql());

			// 为 Channel 表新增字段
			ChannelDao.addNewColumns(db);
		}

		/**
		 * v3 升级到 v4：新增课程表和常用城市表
		 */
		private void addReadTable(SQLiteDatabase database) {
			database.execSQL(CourseDao.createTableSql());
			database.execSQL(CityHistoryDao.createTableSql());
		}

		/**
		 * Drops every table that listTableNames returns, then drops article again by name. A
		 * constraint error on one table is ignored so the loop continues.
		 */
		private void dropAllTables(SQLiteDatabase db) {
			for (String tableName : listTableNames(db)) {
				try {
					db.execSQL(String.format("DROP TABLE IF EXISTS %s ;", tableName));
				} catch (SQLiteConstraintException ex) {
				}
			}
			db.execSQL(String.format("DROP TABLE IF EXISTS %s ;", ArticleDao.TABLE_NAME));
		}

		public ArrayList<String> listTableNames(SQLiteDatabase db) {
			ArrayList<String> tableNameList = new ArrayList<String>();
			// Results come back sorted by name. android_metadata and sqlite_sequence are left out
			// because they are internal tables.
			Cursor cursor = db.rawQuery(
					"select name from sqlite_master where type='table' order by name", null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String tableName = cursor.getString(0);
					if ((!tableName.equals("android_metadata"))
							&& (!tableName.equals("sqlite_sequence"))) {
						tableNameList.add(tableName);
					}
				}
				cursor.close();
				cursor = null;
			}
			return tableNameList;
		}
	}

	/**
	 * Inner class, so when it reopens it uses the enclosing instance's current openHelper.
	 */
	public class DbSession {
		private SQLiteDatabase db = null;

		public void ensureOpen() {
			try {
				// Reopens only when there is no connection or it was closed. On failure the error
				// is printed and db keeps its old value, so the caller's next use of db may throw,
				// including NullPointerException when db is null.
				if ((db == null) || (!db.isOpen())) {
					db = openHelper.getWritableDatabase();
					db.setLockingEnabled(false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void execSql(String sql) throws SQLException {
			ensureOpen();
			db.execSQL(sql);
		}

		public Cursor rawQuery(String sql, String[] params) {
			ensureOpen();
			return db.rawQuery(sql, params);
		}

		public boolean isOpen() {
			return (db != null) && (db.isOpen());
		}

		private void closeDb() {
			db.close();
		}

		public void setDatabase(SQLiteDatabase sqlitedatabase) {
			db = sqlitedatabase;
		}

		public Cursor query(String tableName, String[] columnNames, String selection,
				String[] selectionArgs, String groupBy, String having, String orderBy) {
			ensureOpen();
			return db.query(tableName, columnNames, selection, selectionArgs, groupBy, having,
					orderBy);
		}

		public Cursor queryDistinct(String tableName, String[] columnNames, String selection,
				String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
			ensureOpen();
			return db.query(tableName, columnNames, selection, selectionArgs, groupBy, having,
					orderBy, limit);
		}

		public int update(String tableName, ContentValues values, String whereClause,
				String[] whereArgs) {
			ensureOpen();
			return db.update(tableName, values, whereClause, whereArgs);
		}

		public long insert(String tableName, String nullColumnHack, ContentValues values) {
			ensureOpen();
			return db.insert(tableName, nullColumnHack, values);
		}

		public int delete(String tableName, String whereClause, String[] whereArgs) {
			ensureOpen();
			return db.delete(tableName, whereClause, whereArgs);
		}

		public void beginTransaction() {
			// 确保是同一个连接
			ensureOpen();
			db.beginTransaction();
		}

		public void setTransactionSuccessful() {
			// 确保是同一个连接
			ensureOpen();
			db.setTransactionSuccessful();
		}

		public void endTransaction() {
			// 确保是同一个连接
			ensureOpen();
			db.endTransaction();
		}
		
		/**
		 * Unlike insert, this throws SQLException on failure, such as a UNIQUE violation, and
		 * discards the new row id.
		 */
		public void insertOrThrow(String table, String nullColumnHack, ContentValues values) {
			ensureOpen(); 
			db.insertOrThrow(table, nullColumnHack, values);
		}
	}
}
