/*
 * Holds the result of a channel list response: the ordered channels, the current channel, a hobby
 * flag, a version string and a selected flag. ChannelListParser reads the "channel_list" array
 * entry by entry through ChannelEntity.PARSER. It then parses the "channel" field, taken as text,
 * into the current channel.
 */
package com.evrovan.health.read.entity;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evrovan.health.base.exception.AppException;
import com.evrovan.health.utils.SogouLog;

public class ChannelListEntity implements com.taltevel.common.json.JsonEntity {
	private final boolean showHobby;
	private final ArrayList<ChannelEntity> channels;
	private final ChannelEntity currentChannel;
	private final String dotVersion;
	private final boolean selected;

	public static final ChannelListParser PARSER = new ChannelListParser();

	public ArrayList<ChannelEntity> getChannels() {
		return channels;
	}


	public ChannelListEntity(boolean showHobby, ArrayList<ChannelEntity> list,
	                          ChannelEntity currentChannel, String dotVersion, int selected) {
		super();
		this.showHobby = showHobby;
		this.channels = list;
		this.currentChannel = currentChannel;
		this.dotVersion = dotVersion;
		// Only 1 means selected. When the key is missing, the parser passes 0 from optInt, which
		// gives false.
		this.selected = selected == 1;
	}

	@Override
	public JSONObject toJson() {
		throw new AppException();
	}

	@Override
	public String toString() {
		return "ChannelListEntity [showHobby=" + showHobby + ", list=" + channels + "]";
	}

	public static class ChannelListParser implements Parser {
		@Override
		public Object fromJson(JSONObject json) {
			return parse(json);
		}

		public ChannelListEntity parse(JSONObject json) {
			ChannelListEntity var = null;

			// json must not be null, because it is dereferenced here for logging before any check.
			SogouLog.debug("ChannelList Json : " + json.toString());

			boolean showHobby = json.optBoolean("showhobby");

			ArrayList<ChannelEntity> list = new ArrayList<ChannelEntity>();

			JSONArray channel_list = json.optJSONArray("channel_list");
			if (channel_list != null) {
				int len = channel_list.length();
				JSONObject jsonChannelObj = null;
				for (int i = 0; i < len; i++) {
					// Entries that are not objects are skipped, so the list can be shorter than
					// the array; the remaining entries keep the server order.
					jsonChannelObj = channel_list.optJSONObject(i);
					if (jsonChannelObj != null) {
						ChannelEntity item = ChannelEntity.PARSER.parse(jsonChannelObj);
						list.add(item);
					}
				}
			}
			// optString also turns a nested object into its text, so either a string or an object
			// value reaches the JSONObject constructor. An empty or missing value leaves
			// currentChannel null, and so does text that fails to parse.
			String jsonItem = json.optString("channel");
			ChannelEntity currentChannel = null;
			if (!TextUtils.isEmpty(jsonItem)) {
				try {
					currentChannel = ChannelEntity.PARSER.parse(new JSONObject(jsonItem));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String dotVersion = json.optString("dot_ver");
			int selected = json.optInt("selected");
			var = new ChannelListEntity(showHobby, list, currentChannel, dotVersion, selected);
			return var;
		}
	}
}
