/*
 * Holds the "more" link of a subject block: the label text, an open type and the link it opens.
 * SubjectItem's parser fills it from the "subjects" object, and SubjectItem's toJson writes it
 * back under the same keys.
 */
package com.evrovan.health.read.entity;

import java.io.Serializable;

public class SubjectInfo implements Serializable {

	private String moreText;
	private int openType;
	private String openLink;

	// ==============访问接口===================

	public String getMoreText() {
		return moreText;
	}

	public void setMoreText(String moreText) {
		this.moreText = moreText;
	}

	public void setOpenType(int type) {
		this.openType = type;
	}

	public int getOpenType() {
		return openType;
	}

	public void setOpenLink(String openlink) {
		this.openLink = openlink;
	}

	public String getOpenLink() {
		return openLink;
	}

}
