/*
 * Lists the places a reading screen can be opened from, each with a fixed string code returned by
 * getValue.
 */
package com.evrovan.health.read;

public enum ReadSource {

	Push("push"), Collect("collect"), Share("share"), OtherApp("otherapp"), ReadDetail(
			"rela_art"), GzhDetail("account_rec_art"), GzhNewsList("account_all_art"), ReadHistory(
			"read_history"), Channel("channel"), ReadListCard("read_list_card");

	private String value;

	ReadSource(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

}
