/*
 * Parses a tag from JSON and writes it back under the same keys, so it round-trips through
 * NewsEntity's "tag" field.
 */
package com.evrovan.health.read.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.taltevel.common.json.JsonSerializable;

/**
 * 内容的标签实体，包括三个属性
 * text:          标签的文字
 * color：        标签的颜色
 * img：          标签的图片
 * 						
 */

public class TagEntity implements JsonSerializable,Serializable{
	/**
	 * Defaults to "", so a key that is absent from the JSON leaves an empty string rather than
	 * null.
	 */
	private String text = "";
	private String color = "";
	private String imgUrl = "";
 
	public String getText() {
		return text;
	}
	
	public String getImgUrl() {
		return imgUrl;
	}
	
	public String getColor() {
		return color;
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject j = new JSONObject();
		try {
			j.put("text", text);
			j.put("color", color);
			// The image URL is stored under the key "img", the same key parseTag reads.
			j.put("img", imgUrl);
		} catch (JSONException e) {
		}
		return j;
		
	}
	
	public static final TagEntityFactory FACTORY = new TagEntityFactory();
	
	public static class TagEntityFactory implements  JsonSerializable.Factory {

		@Override
		public Object fromJson(JSONObject object) {
			return parseTag(object);
		}

		/**
		 * Never returns null: null input or missing keys leave the matching fields at "".
		 */
		public TagEntity parseTag(JSONObject object) {
			TagEntity tag = new TagEntity();
			if(object == null){
				return tag;
			}
			try {
				if(object.has("text")){
					tag.text = object.optString("text");
				}
				if(object.has("color")){
					tag.color = object.optString("color");
				}
				if (object.has("img")) {
					tag.imgUrl = object.optString("img");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tag;
		}
		
	}
}
