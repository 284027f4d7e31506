/*
 * Stores collected articles in a collect_news table whose rows hold a link, a collect time and the
 * id of an article row kept by ArticleDao. Saving first writes the article JSON through
 * ArticleDao.insertOrUpdate, then inserts the collect row with the returned id, both inside one
 * transaction. Reading joins the two tables through ArticleDao.buildJoinSql and rebuilds each
 * NewsEntity from the joined ref_content JSON. Deleting removes the collect row by link and then
 * asks ArticleDao to update that article's source. The methods that touch the database catch and
 * print their exceptions rather than throwing them.
 */
package com.evrovan.health.collect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.base.database.ArticleDao;
import com.evrovan.health.read.entity.NewsEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CollectDao {

	public static final String TABLE_NAME = "collect_news";

	private static final String col_id = "_id";
	private static final String col_newsLink = "newsLink";
	private static final String col_collectTime = "collectTime";

	/**
	 * 创建table sql语句
	 * 
	 * @return sql语句
	 */
	public static String createTableSql() {
		StringBuffer buffer = new StringBuffer();
		// IF NOT EXISTS lets this statement run again when the table already exists.
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
		buffer.append(col_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		buffer.append(col_newsLink).append(" TEXT ,");
		// ref_article_id holds the id returned by ArticleDao.insertOrUpdate and is the column
		// getAll joins on.
		buffer.append("ref_article_id").append(" INTEGER ,");
		buffer.append(col_collectTime).append(" TEXT");
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * 收藏总数
	 * 
	 * @return 总数
	 */
	public static int getCount() {
		Cursor cursor = null;
		try {
			String[] columns = { col_newsLink };
			// Only one column is fetched because just the row count is used; a null cursor counts
			// as zero.
			cursor = AppDatabase.getSession().query(TABLE_NAME, columns, null, null, null, null, null);
			return cursor != null ? cursor.getCount() : 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
			}
		}
		// Reached only when the query throws.
		return 0;
	}

	/**
	 * 是否已收藏
	 * 
	 * @param link
	 *            链接
	 * @return true：已收藏
	 */
	public static boolean isCollected(String link) {
		// Null or empty links are never looked up and count as not collected.
		if (TextUtils.isEmpty(link)) {
			return false;
		}
		Cursor cursor = null;
		try {
			String selection = col_newsLink+"=?";
			cursor = AppDatabase.getSession().query(TABLE_NAME, null, selection, new String[]{link}, null, null, null);
			int newsCount = cursor.getCount();
			if (newsCount > 0) {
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
	 * 获取所有的收藏
	 */
	public static List<CollectEntity> getAll() {
		List<CollectEntity> list = null;
		Cursor cursor = null;
		try {
			String format = "SELECT * FROM %s ORDER BY %s DESC";
			String sql = String.format(format, TABLE_NAME, col_collectTime);
			// The formatted query is passed to ArticleDao.buildJoinSql, and the descending
			// collect-time order is appended to the joined statement so the newest collections
			// come first.
			sql = ArticleDao.buildJoinSql("ref_article_id", sql) + " ORDER BY " + col_collectTime + " DESC";
			cursor = AppDatabase.getSession().rawQuery(sql, null);
			// The list is created only after the query succeeds, so a failing query returns null,
			// no rows return an empty list, and a failure mid-loop returns the rows read so far.
			list = new ArrayList<CollectEntity>();
			while (cursor.moveToNext()) {
				String collectTime = cursor.getString(cursor.getColumnIndex(col_collectTime));
				String content = cursor.getString(cursor.getColumnIndex("ref_content"));
				// ref_content is the article JSON from the joined table; rows whose JSON parses to
				// a null NewsEntity are skipped.
				NewsEntity news = NewsEntity.FACTORY.parseNews(new JSONObject(content));
				if (news != null) {
					list.add(new CollectEntity(collectTime, news));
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
	 * 收藏一个文章，存数据库
	 * 
	 * @param info
	 *            文章信息
	 * @return 插入是否成功
	 */
	public static boolean save(CollectEntity info) {
		// result starts true, so a non-null entity whose link is already collected returns true
		// without writing anything.
		boolean result = true;
		if (info == null) {
			result = false;
		} else if(!isCollected(info.getLink())) {
			AppDatabase.getSession().beginTransaction();
			try {
				try {
					// The article is written first because its row id is needed for
					// ref_article_id; -1 means that write failed and no collect row is inserted.
					long articleId = ArticleDao.insertOrUpdate(info.getLink(), info.getNews().toJson().toString(), ArticleDao.ArticleSource.Collect);;
					if (articleId != -1) {
						result = true;
						ContentValues contentValues = new ContentValues();
						contentValues.put(col_newsLink, info.getLink());
						contentValues.put("ref_article_id", articleId);
						contentValues.put(col_collectTime, info.getCollectTime());
						result = AppDatabase.getSession().insert(TABLE_NAME, null, contentValues) != -1;
					} else {
						result = false;
					}
				} catch (Exception e) {
					// Rethrowing to the outer catch skips setTransactionSuccessful, so the
					// transaction ends without being marked successful.
					result = false;
					throw e;
				}
				AppDatabase.getSession().setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				AppDatabase.getSession().endTransaction();
			}
		}
		return result;
	}

	/**
	 * 收藏一系列数据
	 * @param records
	 */
	public static void saveAll(List<CollectEntity> records){
		if (records != null && records.size() > 0) {
			AppDatabase.getSession().beginTransaction();
			try {
				for (CollectEntity record : records) {
					// Each save begins its own transaction while this one is open, and its boolean
					// result is ignored, so one failed record does not stop the rest.
					save(record);
				}
				AppDatabase.getSession().setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				AppDatabase.getSession().endTransaction();
			}
		}
	}
	
	/**
	 * 删除对应链接的收藏记录
	 * 
	 * @param link
	 *            链接
	 * @return 删除是否成功
	 */
	public static boolean deleteByLink(String link) {
		boolean result = false;
		if (!TextUtils.isEmpty(link)) {
			AppDatabase.getSession().beginTransaction();
			try {
				String format = "DELETE FROM %s WHERE %s = %s";
				// The link is quoted and escaped by DatabaseUtils.sqlEscapeString, e.g. it's
				// becomes 'it''s', because it is formatted straight into the statement.
				String sql = String.format(format, TABLE_NAME, col_newsLink, DatabaseUtils.sqlEscapeString(link));
				result = AppDatabase.getInstance().execSql(sql);
				// The article's source is updated only when execSql reports success.
				if(result){
					ArticleDao.updateSource(link, ArticleDao.ArticleSource.Collect);
				}
				AppDatabase.getSession().setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				AppDatabase.getSession().endTransaction();
			}
		}
		return result;
	}
	
}
