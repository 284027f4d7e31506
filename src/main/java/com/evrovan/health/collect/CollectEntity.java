/*
 * Pairs a NewsEntity with the time it was collected, kept as a string of milliseconds. Entities
 * come either from create(), stamped with the current time, or from CollectEntityParser, which
 * rebuilds the news from a JSON record and its optional extend_json_data object. The getters fall
 * back to empty or zero values when the news is null, and CollectDao reads getLink, getNews and
 * getCollectTime when saving. toJson always throws, so JSON output of the extra news fields goes
 * through toDetailJson.
 */
package com.evrovan.health.collect;

import android.text.TextUtils;

import com.evrovan.health.base.exception.AppException;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.TagEntity;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.json.JsonSerializable;
import com.taltevel.common.util.TimeUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class CollectEntity implements JsonSerializable {

	public static final CollectEntityParser PARSER = new CollectEntityParser();

	private String collectTime;
	private NewsEntity news;

	public NewsEntity getNews() {
		// Reading the news marks it collected (state 1) as a side effect, so anything saved
		// through getNews carries that state.
		if (news != null) {
			news.setCollectState(1);
		}
		return news;
	}

	public String getTitle() {
		return news != null ? news.getTitle() : "";
	}

	public String getLink() {
		return news != null ? news.getLink() : "";
	}

	public boolean isVideo() {
		return news != null ? news.isTv() : false;
	}

	public int getVideoType() {
		return news != null ? news.getVideoType() : 0;
	}

	public String getCollectTime() {
		return collectTime;
	}

	public CollectEntity(String collectTime, NewsEntity news) {
		super();
		this.collectTime = collectTime;
		this.news = news;
	}

	/**
	 * 初始化
	 */
	public static CollectEntity create(NewsEntity news) {
		// The collect time is the current epoch milliseconds as a decimal string, the form
		// formatCollectTime parses back.
		return new CollectEntity(System.currentTimeMillis() + "", news);
	}

	@Override
	public JSONObject toJson() {
		// Any caller serializing through JsonSerializable.toJson gets an AppException.
		throw new AppException();
	}

	/**
	 * 扩展数据转成json
	 */
	public JSONObject toDetailJson() {
		JSONObject data = new JSONObject();
		// With a null news the first getter throws, the exception is printed, and an empty JSON
		// object is returned.
		try {
			data.put("read_num", this.news.getReadNum());
			data.put("show_read_num", this.news.getShowReadNum());
			data.put("pub_time", this.news.getPubTime());
			data.put("account_openid", this.news.getOpenId());
			data.put("stream_id", this.news.getStreamId());
			data.put("summary", this.news.getSummary());
			if (this.news.getTag() != null) {
				data.put("tag", this.news.getTag().toJson());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CollectEntity [title=");
		return buffer.append(']').toString();
	}

	/**
	 * 格式化收藏时间
	 */
	public String formatCollectTime() {
		String result = "";
		if (TextUtils.isEmpty(getCollectTime())) {
			return result;
		}
		// A collect time that is not a number leaves time at 0, which is still passed to
		// TimeUtils.formatTime.
		long time = 0;
		try {
			time = Long.valueOf(getCollectTime());
		} catch (NumberFormatException e) {
		}
		return TimeUtils.formatTime(time) + " " + "收藏";
	}

	public static class CollectEntityParser implements JsonSerializable.Parser {

		@Override
		public Object fromJson(JSONObject json) {
			return parse(json);
		}

		/**
		 * 新闻初始化
		 * 
		 * @param data
		 *            json
		 */
		public CollectEntity parse(JSONObject data) {
			// collectTime becomes favor_time with three zeros appended, turning seconds into the
			// millisecond string create() uses: 1500000000 becomes 1500000000000; a missing
			// favor_time gives "000", which formats as time 0.
			String collectTime = "";
			NewsEntity news = null;
			try {
				// A null data throws here and is swallowed, giving an empty collect time and null
				// news; a later failure returns the news filled up to that point.
				SogouLog.debug("data : " + data.toString());

				// favor_time
				collectTime = data.optString("favor_time") + "000";
				// title
				String title = data.optString("title");
				// link
				String link = data.optString("link");
				// img_list
				ArrayList<String> images = NewsEntity.splitList(data.optString("img_list"));
				// video_type
				int videoType = data.optInt("video_type");
				// type
				int type = data.optInt("type");
				// pub_source(channel_name)
				String channelName = data.optString("pub_source");
				// channel
				String channelID = data.optString("channel");
				// openlink
				String openLink = data.optString("openlink");
				news = new NewsEntity();
				// The parsed entity is marked collected at once, matching what getNews does.
				news.setCollectState(1);
				news.setTitle(title);
				news.setLink(link);
				news.setChannelName(channelID);
				news.setImageList(images);
				news.setVideoType(videoType);
				news.setType(type);
				news.setPubSource(channelName);
				news.setOpenLink(openLink);
				// extend_json_data ...
				JSONObject extend = data.optJSONObject("extend_json_data");
				// These fields, the tag among them, are only filled when extend_json_data exists.
				if (extend != null) {
					// The opt getters default missing numbers to 0 and missing strings to an empty
					// string.
					int readNum = extend.optInt("read_num");
					String showReadNum = extend.optString("show_read_num");
					String pubTime = extend.optString("pub_time");
					String openId = extend.optString("account_openid");
					int streamId = extend.optInt("stream_id");
					String summary = extend.optString("summary");
					news.setReadNum(readNum);
					news.setShowReadNum(showReadNum);
					news.setPubTime(pubTime);
					news.setOpenId(openId);
					news.setStreamId(streamId);
					news.setSummary(summary);
					if (extend.has("tag")) {
						// has() only checks the key, so a tag value that is not an object passes
						// null to parseTag.
						news.setTag(TagEntity.FACTORY.parseTag(extend.optJSONObject("tag")));
					}
				}
			} catch (Exception e) {
			}
			return new CollectEntity(collectTime, news);
		}

	}
}
