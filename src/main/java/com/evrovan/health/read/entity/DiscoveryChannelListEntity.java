/*
 * Holds the channels from the "discovery_list" array of a discovery response, each parsed through
 * ChannelEntity.PARSER. The channel list is null, not empty, when the input is null, when the
 * array is absent or when it has no entries. Callers of getChannels must therefore check for null.
 */
package com.evrovan.health.read.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evrovan.health.base.exception.AppException;
import com.evrovan.health.utils.SogouLog;

public class DiscoveryChannelListEntity implements com.taltevel.common.json.JsonEntity {
	private final ArrayList<ChannelEntity> channels;

	public static final DiscoveryChannelListParser PARSER = new DiscoveryChannelListParser();

	public ArrayList<ChannelEntity> getChannels() {
		return channels;
	}


	public DiscoveryChannelListEntity(ArrayList<ChannelEntity> list) {
		super();
		this.channels = list;
	}

	@Override
	public JSONObject toJson() {
		throw new AppException();
	}

	@Override
	public String toString() {
		return "ChannelListEntity list=" + channels + "]";
	}

	public static class DiscoveryChannelListParser implements Parser {
		@Override
		public Object fromJson(JSONObject json) {
			return parse(json);
		}

		public DiscoveryChannelListEntity parse(JSONObject json) {
			// Unlike ChannelListParser, this parser accepts a null json; the log prints "null" and
			// the result holds a null list.
			SogouLog.debug("ChannelList Json : " + json);
			ArrayList<ChannelEntity> list = null;
			if (json != null) {
				JSONArray channel_list = json.optJSONArray("discovery_list");
				if (channel_list != null) {
					int len = channel_list.length();
					if(len > 0){
						list = new ArrayList<ChannelEntity>();

						JSONObject jsonChannelObj = null;
						for (int i = 0; i < len; i++) {
							jsonChannelObj = channel_list.optJSONObject(i);
							ChannelEntity item = ChannelEntity.PARSER.parse(jsonChannelObj);
							list.add(item);
						}
					}
				}
			}
			// A null list passes through to the entity unchanged.
			return new DiscoveryChannelListEntity(list);
		}
	}
}
