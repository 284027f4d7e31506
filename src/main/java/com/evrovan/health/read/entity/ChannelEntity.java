/*
 * Holds one news channel or sub-channel: a channel id and sub-id plus its display, selection,
 * grouping and sort state. ChannelParser, shared as PARSER, builds instances from a server JSON
 * object and reads flags as integers where 1 means true. The id checks classify a channel by fixed
 * id values. Only id, name and sub-id go back out as JSON, through toSimpleJson. Pinned, hot,
 * position, count and sortOrder are never parsed; callers set them locally.
 */
package com.evrovan.health.read.entity;

import java.io.Serializable;

import org.json.JSONObject;

import com.evrovan.health.base.exception.AppException;

public class ChannelEntity implements com.taltevel.common.json.JsonEntity, Serializable {
	public static final ChannelParser PARSER = new ChannelParser();

	/**
	 * Minimal constructor for a channel known only by its ids. Every other field keeps its
	 * declared default: sortOrder and position are -1, flags are false and strings are null.
	 */
	public ChannelEntity(int channelId, int subId) {
		this.channelId = channelId;
		this.subId = subId;
	}

	/**
	 * ChannelParser uses this constructor, so parsed channels keep the defaults for count (0) and
	 * sortOrder (-1).
	 */
	public ChannelEntity(int channelId, int subId, String name,
	                     boolean selected, boolean editable, String type,
	                     int groupId, String groupName, String subscribeNum) {
		this.channelId = channelId;
		this.subId = subId;
		this.name = name;
		this.selected = selected;
		this.editable = editable;
		this.type = type;
		this.groupId = groupId;
		this.groupName = groupName;
		this.subscribeNum = subscribeNum;
	}

	/**
	 * Variant that takes selected and editable as ints. Only the value 1 gives true, so 0, 2 or -1
	 * all give false.
	 */
	public ChannelEntity(int channelId, int subId, String name,
	                     int selected, int editable, String type,
	                     int sortOrder, int groupId, String groupName, String subscribeNum, int count) {
		this.channelId = channelId;
		this.subId = subId;
		this.name = name;
		this.selected = selected == 1;
		this.editable = editable == 1;
		this.type = type;
		this.count = count;
		this.sortOrder = sortOrder;
		this.groupId = groupId;
		this.groupName = groupName;
		this.subscribeNum = subscribeNum;
	}

	/**
	 * The -1 defaults only matter when a constructor leaves these ids alone, and every constructor
	 * sets both. A parsed channel that lacks "id" or "subid" gets 0 from optInt instead.
	 */
	private int channelId = -1;//频道ID
	private int subId = -1; //子频道ID
	private String name; //频道名称
	private boolean selected;//是否选中
	private boolean editable;//是否可以编辑
	private String type;
	private boolean pinned;
	private boolean hot = false;
	private int position = -1;
	private int count;
	private int sortOrder = -1;
	private int groupId;
	private String subscribeNum;
	private String groupName;
	public int getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}
	public String getSubscribeNum() {
		return subscribeNum;
	}
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * The default channel is id 1 with no sub-channel (sub-id -1). isFixed reports it as fixed,
	 * and its key is "1_-1".
	 */
	public static ChannelEntity createDefault() {
		return new ChannelEntity(1, -1);
	}

	public boolean isFixed() {
		return channelId == 1;
	}

	public boolean isRecommend() {
		return channelId == 3;
	}

	public boolean isSubscribe() {
		return channelId == 2;
	}

	/**
	 * A subscribe channel with sub-id 0 or -1 is the subscribe channel itself. For example, (2, 5)
	 * is a sub-channel and (2, 0) is not.
	 */
	public boolean isSubscribeSubchannel() {
		return channelId == 2 && subId > 0;
	}

	public int getChannelId() {
		return channelId;
	}

	public int getSubId() {
		return subId;
	}

	/**
	 * Both ids go into the key so that sub-channels of one channel get distinct keys; channel 2
	 * with sub-id 5 gives "2_5".
	 */
	public String getChannelKey() {
		return channelId + "_" + subId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubId(int subId) {
		this.subId = subId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isEditable() {
		return editable;
	}

	public String getType() {
		return type;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	/**
	 * Only channelId is compared, so two sub-channels of the same channel count as the same
	 * channel. A null argument gives false.
	 */
	public boolean isSameChannel(ChannelEntity other) {
		return other != null && other.getChannelId() == getChannelId();
	}

	public boolean isHot() {
		return hot;
	}

	public void setHot(boolean hot) {
		this.hot = hot;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public JSONObject toJson() {
		throw new AppException();
	}

	/**
	 * Writes only id, name and subid. If any put throws, the result is null rather than a partial
	 * object, so callers must check for null.
	 */
	public JSONObject toSimpleJson() {
		JSONObject result = null;
		try {
			result = new JSONObject();
			result.put("id", channelId);
			result.put("name", name);
			result.put("subid", subId);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	@Override
	public String toString() {
		return "ChannelEntity [id=" + channelId + ",subid=" + subId + ",name=" + name + ", selected=" + selected +
				", editable=" + editable + ", type=" + type + "]";
	}


	public static class ChannelParser implements Parser {
		@Override
		public Object fromJson(JSONObject json) {
			return parse(json);
		}

		/**
		 * Missing keys fall back to 0 from optInt and "" from optString, so an absent name becomes
		 * "" rather than null. selected and editable are true only when the field is the integer
		 * 1.
		 */
		public ChannelEntity parse(JSONObject json) {
			int id = json.optInt("id");
			int subid = json.optInt("subid");
			String name = json.optString("name");
			boolean selected = json.optInt("selected") == 1;
			boolean editable = json.optInt("editable") == 1;
			String type = json.optString("type");
			int groupId =  json.optInt("group_id");
			String groupName = json.optString("group_name");
			String subscribeNum = json.optString("subscribe_num");
			return new ChannelEntity(id, subid, name, selected, editable, type,groupId,groupName,subscribeNum);
		}
	}
}
