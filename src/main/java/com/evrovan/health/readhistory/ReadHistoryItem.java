/*
 * Models one row of the reading-history list: either a date group header or an article entry, told
 * apart by type. Article rows keep their group's date string next to the article, while header
 * rows carry only the title.
 */
package com.evrovan.health.readhistory;

import android.text.TextUtils;

import com.evrovan.health.read.entity.NewsEntity;
import com.taltevel.common.util.TimeUtils;

public class ReadHistoryItem {
	public static final int TYPE_GROUP = 0;
	public static final int TYPE_ITEM = 1;
	
	private NewsEntity article;
	private String groupTitle;
	private int type = TYPE_ITEM;
	
	public ReadHistoryItem() {
		super();
	}

	public ReadHistoryItem(String date, NewsEntity newsEntity) {
		this.type = TYPE_ITEM;
		this.groupTitle = date;
		this.article = newsEntity;
	}

	public NewsEntity getArticle() {
		return article;
	}

	public String getArticleTitle() {
		// With no article, the title and link are empty strings.
		return article!=null?article.getTitle():"";
	}
	
	public String getArticleLink() {
		return article!=null?article.getLink():"";
	}
	
	public String getGroupTitle() {
		return groupTitle;
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * This factory is the only path that sets TYPE_GROUP. Otherwise the no-arg constructor keeps
	 * the default TYPE_ITEM.
	 */
	public static ReadHistoryItem createGroup(String groupName) {
		ReadHistoryItem item = new ReadHistoryItem();
		item.type = TYPE_GROUP;
		item.groupTitle = groupName;
		return item;
	}

	@Override
	public String toString() {
		return "ReadHistoryEntity [title=" + "]";
	}
	
	/**
	 * The group title is read as a numeric timestamp. An empty title gives an empty string, and a
	 * non-numeric title falls back to timestamp 0 before formatting. The hyphens in the formatted
	 * date become dots.
	 */
	public String getDateText() {
		if (TextUtils.isEmpty(getGroupTitle())) {
			return "";
		}
		long timestamp = 0;
		try {
			timestamp = Long.valueOf(getGroupTitle());
		} catch (NumberFormatException e) {
		}
		return TimeUtils.formatDate(timestamp).replace("-", ".");
	}
}
