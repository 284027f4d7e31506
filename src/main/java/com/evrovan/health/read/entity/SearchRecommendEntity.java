/*
 * Reads hot search tags from a JSON response into a list exposed by getHotTags. Parsing goes one
 * way only, since toJson throws AppException.
 */
package com.evrovan.health.read.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evrovan.health.base.exception.AppException;
import com.taltevel.common.json.JsonSerializable;

public class SearchRecommendEntity implements JsonSerializable {

	private int hotTagCount;
	private ArrayList<String> hotTags = new ArrayList<String>();

	@Override
	public JSONObject toJson() {
		// Serialization is not supported; any caller gets an exception.
		throw new AppException();
	}

	@Override
	public String toString() {
		return "searchRecommands = " + hotTags;
	}
	
	public ArrayList<String> getHotTags() {
		return hotTags;
	}

	public static final SearchRecommendFactory FACTORY = new SearchRecommendFactory();

	public static class SearchRecommendFactory implements JsonSerializable.Factory {

		@Override
		public Object fromJson(JSONObject object) {
			return parseSearchRecommend(object);
		}

		/**
		 * A null object still gives a new empty entity, not null.
		 */
		public SearchRecommendEntity parseSearchRecommend(JSONObject object) {
			SearchRecommendEntity entity = null;
			try {
				entity = new SearchRecommendEntity();
				
				if (object != null && object != null){
					// A missing or non-numeric "hottag_cnt" gives 0 here, and the tag list
					// is still read when "hottag_list" is present.
					entity.hotTagCount = object.optInt("hottag_cnt");
			    
					JSONArray arr = object.optJSONArray("hottag_list");
			    
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							// Tags are kept in array order, one string per element.
							entity.hotTags.add(arr.optString(i));
						}	
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return entity;
		}
	}

}
