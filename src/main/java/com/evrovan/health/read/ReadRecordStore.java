/*
 * Process-wide list of NewsEntity records. It is created on the first addRecord and has no
 * duplicates by equals. getRecords returns the live list itself, and it is null until the first
 * add.
 */
package com.evrovan.health.read;

import com.evrovan.health.read.entity.NewsEntity;

import java.util.ArrayList;
import java.util.List;

public class ReadRecordStore {

	private static ReadRecordStore instance = null;

	private List<NewsEntity> records = null;

	public synchronized static ReadRecordStore getInstance() {
		if (instance == null) {
			instance = new ReadRecordStore();
		}
		return instance;
	}

	public boolean hasRecords() {
		return (records != null && records.size() > 0);
	}

	public void addRecord(NewsEntity story) {
		if (records == null) {
			records = new ArrayList<NewsEntity>();
		}

		// contains relies on NewsEntity.equals and scans the whole list on each add.
		if (!records.contains(story)) {
			records.add(story);
		}
	}

	public void clearRecords() {
		if (records != null) {
			records.clear();
		}
	}

	public List<NewsEntity> getRecords() {
		return records;
	}
}
