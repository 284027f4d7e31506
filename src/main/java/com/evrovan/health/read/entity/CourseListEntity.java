/*
 * Holds the list of courses parsed from the "list" array of a response. CourseListParser returns
 * null, not an empty entity, when the input or the array is missing or the array has no entries.
 * It drops any course that lacks an icon URL or a title, and parses the rest through
 * CourseEntity.PARSER.
 */
package com.evrovan.health.read.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseListEntity implements com.taltevel.common.json.JsonEntity, Serializable {
	private ArrayList<CourseEntity> courses;
	public static final CourseListParser PARSER = new CourseListParser();

	@Override
	public JSONObject toJson() {
		return null;
	}

	public ArrayList<CourseEntity> getCourses() {
		return courses;
	}

	public void setCourses(ArrayList<CourseEntity> courses) {
		this.courses = courses;
	}

	public static class CourseListParser implements Parser {
		@Override
		public Object fromJson(JSONObject json) {
			return parse(json);
		}

		public CourseListEntity parse(JSONObject json) {
			CourseListEntity listEntity = null;
			if (json == null) return null;
			// 如果列表节点不存在，返回null
			JSONArray jsonArray = json.optJSONArray("list");
			if (jsonArray == null)
				return null;
			int len = jsonArray.length();
			if (len == 0) return null;
			try {
				ArrayList<CourseEntity> courses = new ArrayList<CourseEntity>(len);
				for (int i = 0; i < len; i++) {
					JSONObject jo = jsonArray.optJSONObject(i);
					String imgurl = jo.optString("icon_url");
					String title = jo.optString("title");
					// The check runs before full parsing, so an entry with an "icon_url" but an
					// empty "title" never becomes a CourseEntity. If every entry is dropped, the
					// result is an entity with an empty list, not null.
					if(TextUtils.isEmpty(imgurl) || TextUtils.isEmpty(title)){
						continue;
					}
					CourseEntity entity = CourseEntity.PARSER.parse(jo);
					courses.add(entity);
				}
				listEntity = new CourseListEntity();
				listEntity.setCourses(courses);
			} catch (Exception e) {
			}
			return listEntity;
		}
	}
}
