/*
 * The feed item that ReadItem chooses for type 4: several news articles grouped under one subject,
 * with the subject's more link held in SubjectInfo plus a tag and an appendix. SubjectItemParser
 * fills the ReadItem fields and then reads the nested "subjects" object. Each entry of that
 * object's "subject_article_list" is parsed through NewsEntity.FACTORY.parseNews. toJson writes
 * the same nested shape back, and the note field is neither parsed nor written.
 */
package com.evrovan.health.read.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evrovan.health.read.adapter.ItemTypes;

public class SubjectItem extends ReadItem implements com.taltevel.common.json.JsonEntity, Serializable {
	public static final SubjectItemParser PARSER = new SubjectItemParser();

	/**
	 * Stays null unless "subject_article_list" has at least one entry. Entries that parseNews
	 * rejects are dropped, so the list can still end up empty.
	 */
	private List<NewsEntity> articles;
	/**
	 * Null when the JSON has no "subjects" object.
	 */
	private SubjectInfo subjectInfo;
	private String note = "";
	private String appendix = "";
	private String subjectTag = "";

	public List<NewsEntity> getArticles() {
		return articles;
	}

	public SubjectInfo getSubjectInfo() {
		return subjectInfo;
	}

	public String getSubjectTag() {
		return subjectTag;
	}

	@Override
	public JSONObject toJson() {
		// If "subjects" was absent, subjectInfo is null, which throws inside the try, so the result
		// keeps only the top-level keys already put. If the article list was empty, articles is
		// null and an empty list is written.
		JSONObject jo = new JSONObject();
		try {
			jo.put("link", link);
			jo.put("title", title);
			jo.put("type", type);
			jo.put("stream_id", streamId);
			jo.put("pub_time", pubTime);
			jo.put("appendix", appendix);

			JSONObject subjects = new JSONObject();
			subjects.put("more_text", subjectInfo.getMoreText());
			subjects.put("open_type", subjectInfo.getOpenType());
			subjects.put("openlink", subjectInfo.getOpenLink());
			JSONArray subjectArticles = new JSONArray();
			if (articles != null) {
				for (NewsEntity news : articles) {
					// Each article is written through NewsEntity.toJson, in list order.
					subjectArticles.put(news.toJson());
				}
			}
			subjects.put("subject_article_list", subjectArticles);
			subjects.put("subject_tag", subjectTag);
			jo.put("subjects", subjects);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	public static class SubjectItemParser implements Parser {

		@Override
		public Object fromJson(JSONObject content) {
			return parse(content);
		}

		public SubjectItem parse(JSONObject json) {
			SubjectItem subjectItem = null;
			try {
				String title = json.optString("title");
				// A title that is empty or only whitespace rejects the whole item with null; for
				// example, "  " is refused.
				if (TextUtils.isEmpty(title) || TextUtils.isEmpty(title.trim())) return null;
				int type = json.optInt("type");
				// 只处理为已知类型的对象
				if (!ItemTypes.isKnownType(type)) return null;

				// The item is created only after both checks pass, so input that fails either
				// check never yields an object.
				subjectItem = new SubjectItem();
				subjectItem.setTitle(title);
				subjectItem.setType(type);
				subjectItem.setLink(json.optString("link"));

				subjectItem.appendix = json.optString("appendix");
				subjectItem.streamId = json.optInt("stream_id");
				subjectItem.pubTime = json.optString("pub_time");

				//subjects节点
				JSONObject subjects = json.optJSONObject("subjects");
				if (subjects != null) {
					SubjectInfo info = new SubjectInfo();
					info.setMoreText(subjects.optString("more_text"));
					info.setOpenType(subjects.optInt("open_type"));
					info.setOpenLink(subjects.optString("openlink"));
					subjectItem.subjectInfo = info;
					subjectItem.subjectTag = subjects.optString("subject_tag");

					JSONArray subjectArticles = subjects.optJSONArray("subject_article_list");
					// An empty array leaves articles null rather than an empty list.
					if (subjectArticles != null && subjectArticles.length() > 0) {
						subjectItem.articles = new ArrayList<NewsEntity>();
						for (int i = 0; i < subjectArticles.length(); i++) {
							JSONObject newsJson = subjectArticles.optJSONObject(i);
							NewsEntity news = NewsEntity.FACTORY.parseNews(newsJson);
							if (news != null) subjectItem.articles.add(news);
						}
					}
				}
			} catch (Exception e) {
				// Any exception is logged, including one from a null json. The result is null if
				// the exception came before the item was created, or the partly filled item if it
				// came after.
				e.printStackTrace();
			}
			return subjectItem;
		}
	}
}
