/*
 * Holds one article item from a feed and converts it to and from JSON, with title, link, pubTime,
 * type and streamId inherited from ReadItem. NewsEntityFactory.parseNews and the static
 * parseFromJson each fill an instance from fixed JSON keys and return null when the title is
 * blank. toJson writes back most of the keys parseNews reads, so a stored item can be parsed
 * again. getFormattedTime2 turns the seconds-based pubTime into a display string, joinList and
 * splitList convert image lists to and from one semicolon-joined string, and equals matches items
 * by title plus link.
 */
package com.evrovan.health.read.entity;

import android.text.TextUtils;

import com.evrovan.health.read.adapter.ItemTypes;
import com.evrovan.health.share.IShareable;
import com.evrovan.health.share.converter.IShareEntityConverter;
import com.evrovan.health.share.converter.ShareNewsEntityConverter;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.json.JsonSerializable;
import com.taltevel.common.util.DateUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 文章实体
 * 
 * 
 */
public class NewsEntity extends ReadItem implements IShareable<NewsEntity>, Serializable {
	/**
	 * Set only through setChannelName; neither parser nor toJson touches it, so it is lost on a
	 * JSON round trip.
	 */
	private String channelName = "";
	private ArrayList<String> imageList;
	private String pubSource;
	/**
	 * collectState and readState live only in memory and are not written by toJson.
	 */
	private int collectState = 0;
	private int readState = 0;
	/**
	 * A value of 1 makes isTv return true.
	 */
	private int videoType = 0;
	private int newsType;
	/**
	 * Parsers never leave this at zero or below; such values are replaced by a random number.
	 */
	private int readNum;
	private String appendix = "";
	private String openId;

	private String summary = "";

	/**
	 * 点击打开类型
	 * 
	 */
	private int openType;
	/**
	 * 该文章的跳转链接
	 * 
	 */
	public String openLink;
	
	/**
	 * 文章的热度
	 */
	private String showReadNum;
	
	private TagEntity tag;

	public String getOpenLink() {
		return openLink;
	}
	
	public TagEntity getTag() {
		return tag;
	}

	public void setTag(TagEntity tag) {
		this.tag = tag;
	}

	public void setOpenLink(String openLink) {
		this.openLink = openLink;
	}

	public int getOpenType() {
		return openType;
	}

	public String getChannelName() {
		return channelName;
	}

	public ArrayList<String> getImageList() {
		return imageList;
	}

	public String getPubSource() {
		return pubSource;
	}

	public void setCollectState(int isCollect) {
		this.collectState = isCollect;
	}

	public void setReadState(final int isRead) {
		this.readState = isRead;
	}
	
	public int getReadState() {
		return readState;
	}

	public boolean isTv() {
		return videoType == 1;
	}

	public int getVideoType() {
		return videoType;
	}

	public int getReadNum() {
		return readNum;
	}

	public String getAppendix() {
		return appendix;
	}

	public String getOpenId() {
		return openId;
	}

	public void setPubSource(String pubSource) {
		this.pubSource = pubSource;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public NewsEntity() {
	}

	/**
	 * Builds a group header row, with only a title and type set to ItemTypes.VIEW_TYPE_GROUP.
	 */
	private NewsEntity(String title) {
		this.title = title;
		type = ItemTypes.VIEW_TYPE_GROUP;
	}

	public static NewsEntity ofTitle(String title) {
		return new NewsEntity(title);
	}

	/**
	 * Shared stateless parser instance used through the JsonSerializable.Factory interface.
	 */
	public static final NewsEntityFactory FACTORY = new NewsEntityFactory();

	public static class NewsEntityFactory implements JsonSerializable.Factory<NewsEntity> {

		@Override
		public NewsEntity fromJson(JSONObject object) {
			return parseNews(object);
		}

		/**
		 * Returns null for a blank title or an unknown type. Once the item is created, an
		 * exception while filling it is printed and the item is returned with only the fields set
		 * before the failure.
		 */
		public NewsEntity parseNews(JSONObject object) {
			NewsEntity item = null;
			try {
				String title = object.optString("title");

				// The trim check rejects titles made only of spaces, e.g. "   ".
				if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(title.trim())) {
					int type = object.optInt("type");
					if (!ItemTypes.isKnownType(type)) {
						return null;
					}
					item = new NewsEntity();
					item.title = title;
					item.link = object.optString("link");
					item.readNum = object.optInt("read_num");
					item.openId = object.optString("account_openid");
					JSONArray imgList;
					if (item.readNum <= 0) {
						// Missing or non-positive counts get a value in [3000, 13000); e.g.
						// Math.random() = 0.25 gives 3000 + 2500 = 5500.
						item.readNum = (int) (3000 + Math.random() * 10000);
					}

					item.pubSource = object.optString("pub_source");
					item.pubTime = object.optString("pub_time");
					item.type = type;

					imgList = object.optJSONArray("img_list");

					ArrayList<String> imageList = new ArrayList<String>();
					if (imgList != null) {
						// Unlike parseFromJson, entries are copied as they are, with no filtering
						// of "null" strings.
						for (int i = 0, length = imgList.length(); i < length; i++) {
							imageList.add(imgList.getString(i));
						}
					}

					// Always a list here, empty when "img_list" is absent.
					item.imageList = imageList;
					item.appendix = object.optString("appendix");
					item.videoType = object.optInt("video_type");
					item.streamId = object.optInt("stream_id");
					item.summary = object.optString("summary").trim();
					item.openLink = object.optString("openlink");
					item.showReadNum = object.optString("show_read_num");
					item.openType = object.optInt("open_type");
					
					// If "tag" is present but not an object, optJSONObject yields null and
					// parseTag returns an empty TagEntity.
					if(object.has("tag")){
						item.tag = TagEntity.FACTORY.parseTag(object.optJSONObject("tag"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return item;
		}
	}


	/**
	 * pubTime holds epoch seconds as text; a non-numeric value throws inside the try and gives "".
	 * Times in the future also give "".
	 */
	public String getFormattedTime2() {

		try {
			if (TextUtils.isEmpty(pubTime)) {
				return "";
			}

			long timeStamp = Long.valueOf(pubTime) * 1000;

			if (timeStamp > System.currentTimeMillis()) {
				return "";
			}

			long articleDay = DateUtil.getYear(timeStamp);
			long todayDay = DateUtil.getYear(System.currentTimeMillis());

			// When the DateUtil.getDay value is not behind today's, the age picks the format: up
			// to 60 s gives a fixed label, up to an hour gives whole minutes plus a suffix (150000
			// ms gives 2), and up to 24 h gives whole hours. Any larger age falls through to "".
			if (DateUtil.getDay(timeStamp) >= DateUtil.getDay(System.currentTimeMillis())) {
				if (System.currentTimeMillis() - timeStamp <= 1000 * 60) {
					return "\u521a\u521a";
				}
				if (System.currentTimeMillis() - timeStamp <= 1000 * 60 * 60) {
					return (System.currentTimeMillis() - timeStamp) / (60 * 1000) + "\u5206\u949f\u524d";
				}
				if (System.currentTimeMillis() - timeStamp <= 1000 * 60 * 60 * 24) {
					return (System.currentTimeMillis() - timeStamp) / (60 * 60 * 1000) + "\u5c0f\u65f6\u524d";
				}
			} else {
				// Older articles show "MM-dd" when the DateUtil.getYear values match, otherwise
				// "yyyy-MM-dd".
				if (articleDay == todayDay) {
					return new SimpleDateFormat("MM-dd").format(new Date(timeStamp));
				} else {
					return new SimpleDateFormat("yyyy-MM-dd").format(new Date(timeStamp));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public String getImageListText() {
		return joinList(imageList);
	}

	/**
	 * Joins with ";" and no trailing separator, e.g. ["a", "b"] gives "a;b"; null or empty gives
	 * "".
	 */
	public static String joinList(ArrayList<String> list) {

		StringBuffer builder = new StringBuffer("");

		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (i == 0) {
					builder.append(list.get(i));
				} else {
					builder.append(";").append(list.get(i));
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Returns null for null or empty input. String.split drops trailing empty parts, so "a;b;"
	 * gives ["a", "b"], while "a;;b" keeps the middle "".
	 */
	public static ArrayList<String> splitList(String str) {

		ArrayList<String> list = null;

		if (TextUtils.isEmpty(str)) {
			return list;
		}

		list = new ArrayList<String>();

		String[] temp = str.split(";");

		if (temp != null && temp.length > 0) {
			list = new ArrayList<String>();
			for (int i = 0; i < temp.length; i++) {
				list.add(temp[i]);
			}
		}

		return list;
	}

	@Override
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("title", title);
			object.put("link", link);
			object.put("read_num", readNum);
			object.put("show_read_num", showReadNum);
			object.put("pub_source", pubSource);
			object.put("pub_time", pubTime);
			object.put("type", type);
			object.put("account_openid", openId);
			object.put("video_type", videoType);
			object.put("appendix", appendix);
			object.put("stream_id", streamId);
			object.put("summary", summary);
			object.put("openlink", openLink);
			object.put("open_type", openType);
			if(tag != null){
				object.put("tag", tag.toJson());
			}
			if (imageList != null && imageList.size() > 0) {
				JSONArray imgList = new JSONArray();
				for(String url : imageList){
					imgList.put(url);
				}
				object.put("img_list", imgList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;
	}

	@Override
	public String toString() {
		return "NewsEntity [channelName=" + channelName + ", newsLink=" + link + ", newsType=" + newsType + ", title=" + title + ", imageList=" + imageList
				+ ", time=" + pubTime + ", source=" + pubSource + ", layoutType=" + type + ", isCollect=" + collectState + ", isRead=" + readState
				+ ", isTV=" + videoType + ", readNum=" + readNum + ", appendix=" + appendix + ", openId=" + openId + ", openType=" + openType + "]";
	}

	/**
	 * 标题与链接都相同时视为同一条内容
	 */
	@Override
	public boolean equals(Object o) {
		// Two items are equal when their title and link concatenations match and neither is empty.
		if (o == null || !(o instanceof NewsEntity)) {
			return false;
		}
		String key1 = ((NewsEntity) o).title + ((NewsEntity) o).link;
		String key2 = title + link;

		if (TextUtils.isEmpty(key1) || TextUtils.isEmpty(key2) || !key1.equals(key2)) {
			return false;
		}

		return true;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Override
	public IShareEntityConverter<NewsEntity> createShareParamConverter() {
		return new ShareNewsEntityConverter();
	}

	
	public String getShowReadNum() {
	    return showReadNum;
	}

	
	public void setShowReadNum(String showReadNum) {
	    this.showReadNum = showReadNum;
	}
	
	public void setReadNum(int readNum) {
		this.readNum =  readNum;
	}
	
	public void setAppendix(String appendix) {
		this.appendix = appendix;
	}
	
	public void setImageList(ArrayList<String> list) {
		this.imageList = list;
	}
	
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	
	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}
	
	/**
	 * Parses a raw JSON string, so malformed JSON is caught and gives null. Unlike parseNews, it
	 * does not check the type and does not read stream_id, summary, show_read_num, open_type or
	 * tag.
	 */
	public static NewsEntity parseFromJson(String json) {
		NewsEntity entity = null;
		try {
			JSONObject j = new JSONObject(json);
			// Logs the whole input string at debug level.
			SogouLog.debug("NewsEntity -> genEntityFromJson json : " +  json);
			
            String title = j.optString("title");
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(title.trim())) {
            	entity = new NewsEntity();
            	
            	entity.title = title;
        		entity.link = j.optString("link");
        		entity.openLink = j.optString("openlink");
        		entity.readNum = j.optInt("read_num");
        		entity.openId = j.optString("account_openid");
        		if (entity.readNum <= 0) {
        			entity.readNum = (int)(3000 + Math.random() * 10000);
        		}
        		
        		entity.pubSource =  j.optString("pub_source");
        		entity.pubTime = j.optString("pub_time");
        		entity.type = j.optInt("type");
        		JSONArray imgList = j.optJSONArray("img_list");
        		ArrayList<String> imageList = new ArrayList<String>();
        		if (imgList != null && imgList.length() > 0) {
        			int length = imgList.length();
        			for (int i = 0; i < length; i++) {
        				String item = imgList.getString(i);
        				// Skips image entries that are null or the literal text "null".
        				if (item != null && !"null".equals(item)) {
        					imageList.add(imgList.getString(i));	
        				}
        			}
        		}
        		entity.imageList = imageList;
        		entity.appendix = j.optString("appendix");
        		entity.videoType = j.optInt("video_type");
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return entity;
	}
}
