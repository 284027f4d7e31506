/*
 * Holds a web page's URL and title as a shareable item; both fields stay null until their setters
 * are called. Each createShareParamConverter call returns a new ShareCommonWebEntityConverter to
 * carry the sharing.
 */
package com.evrovan.health.read.entity;

import com.evrovan.health.share.IShareable;
import com.evrovan.health.share.converter.IShareEntityConverter;
import com.evrovan.health.share.converter.ShareCommonWebEntityConverter;

public class CommonReadEntity implements IShareable<CommonReadEntity> {
	private String url;
	private String title;

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return "CommonReadEntity [url=" + url + ", title=" + title + "]";
	}

	@Override
	public IShareEntityConverter createShareParamConverter() {
		return new ShareCommonWebEntityConverter();
	}
}
