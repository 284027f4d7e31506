/*
 * Base class for items in a reading feed, holding the type, stream id, publish time, link and
 * title that all kinds share. The static parse reads "type" and picks a parser: types 0 to 3 go to
 * NewsEntity.FACTORY and type 4 goes to SubjectItem.PARSER. Any type that ItemTypes does not know,
 * or any other value, gives null. The publish time is stored as a string of seconds and turned
 * into milliseconds only when it is formatted.
 */
package com.evrovan.health.read.entity;

import android.text.TextUtils;

import com.evrovan.health.read.adapter.ItemTypes;
import com.taltevel.common.util.TimeUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReadItem implements com.taltevel.common.json.JsonEntity, Serializable {
	/**
	 * These fields are package-private so that parsers in this package, such as SubjectItem's, can
	 * set them directly.
	 */
	int type;
	int streamId;
	String pubTime;
	String link;
	String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}

	public int getStreamId() {
		return streamId;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public String getPubTime() {
		return TextUtils.isEmpty(pubTime) ? "" : pubTime;
	}

	public String getFormattedDate() {
		if (TextUtils.isEmpty(pubTime)) return "";
		long time = 0;
		try {
			// pubTime holds seconds, so "1500000000" becomes 1500000000000 ms. Text that is not a
			// number leaves time at 0, and the method formats 0 instead of failing.
			time = Long.valueOf(pubTime) * 1000;
		} catch (NumberFormatException e) {
		}
		return TimeUtils.formatDate(time);
	}

	public String getFormattedTime() {
		if (TextUtils.isEmpty(pubTime)) return "";
		long time = 0;
		try {
			time = Long.valueOf(pubTime) * 1000;
		} catch (NumberFormatException e) {
		}
		return TimeUtils.formatTime(time);
	}

	public static ReadItem parse(JSONObject json) {
		// json must not be null. A missing "type" reads as 0, which goes to the news parser only
		// if ItemTypes knows 0.
		Parser<? extends ReadItem> parser = getParserForType(json.optInt("type"));
		return parser != null ? (ReadItem) parser.fromJson(json) : null;
	}

	/**
	 * Malformed text is logged and gives null, the same result as an unknown type.
	 */
	public static ReadItem parseJson(String json) {
		ReadItem item = null;
		try {
			JSONObject jo = new JSONObject(json);
			item = parse(jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	// 工厂方法
	private static Parser<? extends ReadItem> getParserForType(int type) {
		Parser<? extends ReadItem> construct = null;
		if (ItemTypes.isKnownType(type)) {
			switch (type) {
				case 0:
				case 1:
				case 2:
				case 3:
					construct = NewsEntity.FACTORY;
					break;
				case 4:
					construct = SubjectItem.PARSER;
					break;
				default:
					break;

			}
		}
		return construct;
	}
}
