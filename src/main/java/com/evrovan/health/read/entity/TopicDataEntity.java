/*
 * Parses a topic response into a list of articles and a list of channels. Each article goes
 * through ReadItem.parse and each channel through ChannelEntity.PARSER, and toJson is unsupported.
 */
package com.evrovan.health.read.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evrovan.health.base.exception.AppException;
import com.taltevel.common.json.JsonSerializable;

public class TopicDataEntity implements JsonSerializable {

	private int articleCount;
	private ArrayList<ReadItem> articles;
	private ArrayList<ChannelEntity> channels;

	public List<ReadItem> getArticles() {
		return articles;
	}

	public void setArticles(ArrayList<ReadItem> articles) {
		this.articles = articles;
	}

	@Override
	public JSONObject toJson() {
		// Serialization is not supported; any caller gets an exception.
		throw new AppException();
	}

	@Override
	public String toString() {
		return "TopicDataEntity [articleCnt=" + articleCount + ", articleList=" + articles + ", channelList=" + channels + "]";
	}

	public static final TopicDataFactory FACTORY = new TopicDataFactory();

	public static class TopicDataFactory implements JsonSerializable.Factory {

		@Override
		public Object fromJson(JSONObject object) {
			return parseTopicData(object);
		}

		/**
		 * A null object throws at the first optInt call, which is caught, and the entity comes
		 * back with both lists null.
		 */
		public TopicDataEntity parseTopicData(JSONObject object) {
			TopicDataEntity entity = null;
			try {
				entity = new TopicDataEntity();
				entity.articleCount = object.optInt("article_cnt");
				JSONArray articles = object.optJSONArray("article_list");
				// Without "article_list", articles stays null and getArticles returns null.
				if (articles != null) {
					ArrayList<ReadItem> list = new ArrayList<ReadItem>();
					for (int i = 0, length = articles.length(); i < length; i++) {
						// Elements that ReadItem.parse returns as null are dropped, so the list
						// can be shorter than the array.
						ReadItem article = ReadItem.parse(articles.optJSONObject(i));
						if (article != null) {
							list.add(article);
						}
					}
					entity.setArticles(list);
				}

				ArrayList<ChannelEntity> arrayList = new ArrayList<ChannelEntity>();
				JSONArray carray = object.optJSONArray("channel_list");
				if (carray != null) {
					for (int i = 0, length = carray.length(); i < length; i++) {
						// Channels are added exactly as the parser returns them, without a null
						// check.
						arrayList.add(ChannelEntity.PARSER.parse(carray.optJSONObject(i)));
					}
				}
				// After a parse that completes, channels is always a list, empty when
				// "channel_list" is absent.
				entity.channels = arrayList;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return entity;
		}
	}

}
