/*
 * Builds ShareParams for a NewsEntity from its link, its first image and its title. Title and text
 * are laid out by channel in the same way as the common web converter, but with no fallback for a
 * blank title. The tiny-URL flag is always true.
 */
package com.evrovan.health.share.converter;

import com.evrovan.health.R;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.share.core.PlatformType;
import com.evrovan.health.share.core.ShareParams;

/**
 * 新闻实体转换分享所需参数类
 *
 */
public class ShareNewsEntityConverter implements IShareEntityConverter<NewsEntity> {

	@Override
	public ShareParams convert(String channel, NewsEntity entity) {
		ShareParams shareParams = new ShareParams();
		shareParams.setUrl(entity.getLink());
		// The first entry of the image list is used when the list has at least one element; a null
		// or empty list falls back to the fixed default image URL.
		shareParams.setImageUrl(entity.getImageList() != null && entity.getImageList().size() > 0 ?
				entity.getImageList().get(0) : "http://wx.sastatic.sogoucdn.com/healthbook/icon/health_topic.jpg");

		if (channel.equals(PlatformType.PLATFORM_WEIXIN) || channel.equals(PlatformType.PLATFORM_QQ) || channel.equals(PlatformType.PLATFORM_QZONE)) {
			shareParams.setTitle(getAppName());
			shareParams.setText(entity.getTitle());
		} else if (channel.equals(PlatformType.PLATFORM_WEIXIN_FRIEND)) {
			shareParams.setTitle(entity.getTitle());
		} else {
			// Channels other than wechat, qq, qzone and moments, such as weibo, get one text line
			// holding the bracketed title and the app name.
			shareParams.setText(String.format("【%s】（分享自%s）", entity.getTitle(), getAppName()));
		}
		shareParams.setNeedTinyUrl(true);
		return shareParams;
	}

	@Override
	public String getUrl(NewsEntity shareable) {
		return shareable.getLink();
	}

	@Override
	public boolean needTinyUrl(NewsEntity shareable) {
		return true;
	}

	private String getAppName() {
		return HealthApplication.getInstance().getString(R.string.app_name);
	}
}
