/*
 * Passes caller-built ShareParams straight through as their own shareable, filling in the default
 * image only when none is set. The URL and the tiny-URL flag come from the params themselves.
 */
package com.evrovan.health.share.converter;

import android.text.TextUtils;

import com.evrovan.health.share.core.ShareParams;

public class ShareParamSelftConverter implements IShareEntityConverter<ShareParams> {

	@Override
	public ShareParams convert(String channel, ShareParams shareable) {
		if (TextUtils.isEmpty(shareable.getImageUrl())) {
			shareable.setImageUrl("http://wx.sastatic.sogoucdn.com/healthbook/icon/health_topic.jpg");
		}
		// This is the same instance that was passed in, so the caller's object has been modified
		// in place.
		return shareable;
	}

	@Override
	public String getUrl(ShareParams shareable) {
		return shareable.getUrl();
	}

	@Override
	public boolean needTinyUrl(ShareParams shareable) {
		return shareable.isNeedTinyUrl();
	}
}
