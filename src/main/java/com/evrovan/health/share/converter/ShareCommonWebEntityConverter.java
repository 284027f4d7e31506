/*
 * Builds ShareParams for a CommonReadEntity, with title and text laid out by channel. WeChat chat,
 * QQ and QZone get the app name as title and the entity title as text. Moments gets the entity
 * title plus a from-app suffix as title. Any other channel gets text only. A blank entity title
 * falls back to a localized default title. The URL, image and tiny-URL flag are set the same way
 * for every channel, and the flag is always true.
 */
package com.evrovan.health.share.converter;

import android.text.TextUtils;

import com.evrovan.health.R;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.read.entity.CommonReadEntity;
import com.evrovan.health.share.core.PlatformType;
import com.evrovan.health.share.core.ShareParams;

/**
 *
 * 将帖子,话题等实体转换成分享所需要的参数
 *
 */
public class ShareCommonWebEntityConverter implements IShareEntityConverter<CommonReadEntity> {

	@Override
	public ShareParams convert(String channel, CommonReadEntity entity) {
		ShareParams shareParams = new ShareParams();
		shareParams.setUrl(entity.getUrl());
		shareParams.setImageUrl("http://wx.sastatic.sogoucdn.com/healthbook/icon/health_topic.jpg");
		// The channel is compared with equals against the PlatformType constants, so a null
		// channel throws a NullPointerException here.
		if (channel.equals(PlatformType.PLATFORM_WEIXIN) || channel.equals(PlatformType.PLATFORM_QQ) || channel.equals(PlatformType.PLATFORM_QZONE)) {
			shareParams.setTitle(getAppName());
			shareParams.setText(isEmptyTitle(entity) ? getDefaultTitle() : entity.getTitle());
		} else if (channel.equals(PlatformType.PLATFORM_WEIXIN_FRIEND)) {
			// The ternary is evaluated before concatenation, so only a non-blank title gets the
			// "-" and from-app suffix; a blank title yields the bare default title.
			shareParams.setTitle(isEmptyTitle(entity) ? getDefaultTitle() : entity.getTitle() + "-" + getFromAppStr());
		} else {
			// The blank-title format has a single %s, so String.format does not use the extra URL
			// argument and the text becomes the default title followed by ", ".
			shareParams.setText(isEmptyTitle(entity) ? String.format("%s, ", getDefaultTitle(), entity.getUrl())
				: String.format("【%s】（分享自%s）,", entity.getTitle(), getAppClientName()));
		}
		shareParams.setNeedTinyUrl(true);
		return shareParams;
	}

	@Override
	public String getUrl(CommonReadEntity shareable) {
		return shareable.getUrl();
	}

	@Override
	public boolean needTinyUrl(CommonReadEntity shareable) {
		return true;
	}

	private boolean isEmptyTitle(CommonReadEntity entity) {
		return TextUtils.isEmpty(entity.getTitle());
	}

	private String getAppName() {
		return HealthApplication.getInstance().getString(R.string.app_name);
	}

	private String getFromAppStr() {
		return HealthApplication.getInstance().getString(R.string.share_from_client, getAppClientName());
	}

	private String getAppClientName() {
		return HealthApplication.getInstance().getString(R.string.app_name_with_client);
	}

	private String getDefaultTitle() {
		return HealthApplication.getInstance().getString(R.string.share_default_title);
	}

}
