/*
 * Holds a health course with its metadata and ordered article list, and maps it to and from JSON
 * under keys such as "is_on" for status and "p_student_num" for student count. CourseParser builds
 * an entity from one JSON object. The static fromJson first merges a content object and a separate
 * articles array into one object, then hands it to the same parser. toJson writes metadata and
 * articles together, while toSummaryJson and articlesToJson each write one half, matching the two
 * inputs of fromJson. Article create times are parsed but never written, so after a round trip
 * they read 0.
 */
package com.evrovan.health.read.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evrovan.health.utils.SogouLog;

public class CourseEntity implements com.taltevel.common.json.JsonEntity, Serializable {

	private int id;//健康课程id;
	private String title;//标题
	private String iconUrl;
	private String imgUrl;
	private String operateUser;
	private int status;//是否上线
	private long timeToOnline;//上线时间
	private long lastModifyTime;
	private long createTime;
	private long studentCount;
	/**
	 * Set only through setPosition; it is never written to or read from JSON.
	 */
	private int position;
	/**
	 * Starts empty so that the getter and toJson never see null when the parsed JSON has no
	 * "articles" key.
	 */
	private ArrayList<CourseArticle> articles = new ArrayList<CourseArticle>();

	public static final CourseParser PARSER = new CourseParser();

	public CourseEntity() {
	}

	@Override
	public JSONObject toJson() {
		// If a put fails, the exception is only logged and the object is returned with the keys
		// added before it.
		JSONObject json = new JSONObject();
		try {
			json.put("id", getId());
			json.put("title", getTitle());
			json.put("icon_url", getIconUrl());
			json.put("img_url", getImgUrl());
			json.put("is_on", getStatus());
			json.put("time_to_online", getTimeToOnline());
			json.put("operate_user", getOperateUser());
			json.put("last_modify_time", getLastModifyTime());
			json.put("create_time", getCreateTime());
			json.put("p_student_num", getStudentCount());
			JSONArray array = new JSONArray();
			for (CourseArticle article : articles) {
				JSONObject obj = new JSONObject();
				obj.put("id", article.articleId);
				obj.put("title", article.title);
				obj.put("url", article.url);
				obj.put("operate_user", article.operateUser);
				array.put(obj);
			}
			json.put("articles", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	public JSONObject toSummaryJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", getId());
			json.put("title", getTitle());
			json.put("icon_url", getIconUrl());
			json.put("img_url", getImgUrl());
			json.put("is_on", getStatus());
			json.put("time_to_online", getTimeToOnline());
			json.put("operate_user", getOperateUser());
			json.put("last_modify_time", getLastModifyTime());
			json.put("create_time", getCreateTime());
			json.put("p_student_num", getStudentCount());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Uses the same article shape as toJson, so its output can be passed back to fromJson as
	 * articlesJson.
	 */
	public JSONArray articlesToJson() {
		JSONArray array = new JSONArray();
		try {
			for (CourseArticle article : articles) {
				JSONObject obj = new JSONObject();
				obj.put("id", article.articleId);
				obj.put("title", article.title);
				obj.put("url", article.url);
				obj.put("operate_user", article.operateUser);
				array.put(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * Copies each known key from contentJson, using the opt defaults of 0 or an empty string, then
	 * parses the combined object. A null contentJson, or any other exception, is logged and makes
	 * the method return null.
	 */
	public static CourseEntity fromJson(JSONObject contentJson, JSONArray articlesJson) {
		CourseEntity entity = null;
		JSONObject json = new JSONObject();
		try {
			json.put("id", contentJson.optInt("id"));
			json.put("title", contentJson.optString("title"));
			json.put("icon_url", contentJson.optString("icon_url"));
			json.put("img_url", contentJson.optString("img_url"));
			json.put("is_on", contentJson.optInt("is_on"));
			json.put("time_to_online", contentJson.optLong("time_to_online"));
			json.put("operate_user", contentJson.optString("operate_user"));
			json.put("last_modify_time", contentJson.optLong("last_modify_time"));
			json.put("create_time", contentJson.optLong("create_time"));
			json.put("p_student_num", contentJson.optLong("p_student_num"));
			// Putting a null array removes the key. The parser then finds no "articles" and keeps
			// the empty default list.
			json.put("articles", articlesJson);
			entity = CourseEntity.PARSER.parse(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	@Override
	public String toString() {
		// Builds the full JSON, articles included, on every call.
		return "CourseEntity json = " + toJson();
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getOperateUser() {
		return operateUser;
	}

	public int getStatus() {
		return status;
	}

	public long getTimeToOnline() {
		return timeToOnline;
	}

	public long getLastModifyTime() {
		return lastModifyTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getStudentCount() {
		return studentCount;
	}

	public ArrayList<CourseArticle> getArticles() {
		return articles;
	}

	public static class CourseParser implements Parser {
		@Override
		public Object fromJson(JSONObject json) {
			return parse(json);
		}

		public CourseEntity parse(JSONObject json) {
			// The log runs before the null check, so a null argument prints "null" and then the
			// method returns null.
			SogouLog.debugWithTag("devuser", "jo = " + json);
			CourseEntity item = null;
			if (json == null) return null;
			item = new CourseEntity();
			item.id = json.optInt("id");
			item.title = json.optString("title");
			item.iconUrl = json.optString("icon_url");
			item.imgUrl = json.optString("img_url");
			item.status = json.optInt("is_on");
			item.timeToOnline = json.optLong("time_to_online");
			item.operateUser = json.optString("operate_user");
			item.lastModifyTime = json.optLong("last_modify_time");
			item.createTime = json.optLong("create_time");
			item.studentCount = json.optLong("p_student_num");

			// Without this key the entity keeps its default empty list.
			if (json.has("articles")) {
				item.articles = parseArticles(json);
			}
			return item;
		}


		/**
		 * An entry that is not a JSON object makes getJSONObject throw JSONException. The
		 * exception is logged and only that entry is skipped; the others keep their order.
		 */
		private ArrayList<CourseArticle> parseArticles(JSONObject json) {
			ArrayList<CourseArticle> articles = new ArrayList<CourseArticle>();
			JSONArray jsonArray = json.optJSONArray("articles");
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject articleJson = jsonArray.getJSONObject(i);
					int articleId = articleJson.optInt("id");
					String title = articleJson.optString("title");
					String url = articleJson.optString("url");
					String operateUser = articleJson.optString("operate_user");
					long createTime = articleJson.optLong("create_time");
					articles.add(new CourseArticle(articleId, title, url, operateUser, createTime));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return articles;
		}
	}

	public static class CourseArticle implements Serializable {
		public int articleId;
		public String title;
		public String url;
		public String operateUser;
		public long createTime;

		public CourseArticle(int articleId, String title, String url, String operateUser, long createTime) {
			this.articleId = articleId;
			this.title = title;
			this.url = url;
			this.operateUser = operateUser;
			this.createTime = createTime;
		}

	}
}
