/*
 * Registers the share platforms with ShareSDK. For each platform it builds PlatformSettings from
 * the app keys and the app name, attaches a ShareIconItem built from a string and a drawable
 * resource, and stores both in a map keyed by platform type, which ShareSDK.init then receives.
 * The two WeChat entries share one app id and secret, and the two QQ entries share one app id.
 */
package com.evrovan.health.share;

import android.content.Context;

import com.evrovan.health.R;
import com.evrovan.health.share.core.PlatformSettings;
import com.evrovan.health.share.core.PlatformType;
import com.evrovan.health.share.core.ShareSDK;

import java.util.HashMap;
import java.util.Map;

public class ShareUtils {
    private static final String WEIXIN_APP_ID = "wx5f1c0a7d3e9b2468";
    private static final String WEIXIN_APP_SECRET = "3cdaebf3a99123574ab48215e66c0857";
    private static final String QQ_APP_ID = "1104872563";
    private static final String WEIBO_APP_KEY = "2748136590";

    /**
     * Sets up ShareSDK with every platform's keys, its place in the share grid (sortId) and its
     * grid cell (a ShareIconItem as the attached UI object).
     */
    public static void initShare(Context context) {
        String appName = context.getString(R.string.app_name);
        Map<String, PlatformSettings> settings = new HashMap<String, PlatformSettings>();
        // The first PlatformSettings argument is the sortId: 1 to 5 set the grid order, with
        // WeChat first and Weibo last.
        put(context, settings, PlatformType.PLATFORM_WEIXIN, new PlatformSettings(1, WEIXIN_APP_ID, WEIXIN_APP_SECRET, appName),
                R.string.setting_share_wechat, R.drawable.share_icon_wechat);
        put(context, settings, PlatformType.PLATFORM_WEIXIN_FRIEND, new PlatformSettings(2, WEIXIN_APP_ID, WEIXIN_APP_SECRET, appName),
                R.string.setting_share_wechat_friends, R.drawable.share_icon_moments);
        put(context, settings, PlatformType.PLATFORM_QQ, new PlatformSettings(3, QQ_APP_ID, "", appName),
                R.string.setting_share_qq, R.drawable.share_icon_qq);
        put(context, settings, PlatformType.PLATFORM_QZONE, new PlatformSettings(4, QQ_APP_ID, "", appName),
                R.string.setting_share_qzone, R.drawable.share_icon_qzone);
        put(context, settings, PlatformType.PLATFORM_SINAWEIBO, new PlatformSettings(5, WEIBO_APP_KEY, "", appName),
                R.string.setting_share_weibo, R.drawable.share_icon_weibo);
        ShareSDK.init(context, settings);
    }

    /**
     * The map is keyed by platform, so putting the same platform twice replaces the earlier entry.
     */
    private static void put(Context context, Map<String, PlatformSettings> settings, String platform,
                            PlatformSettings platformSettings, int titleRes, int iconRes) {
        ShareIconItem item = new ShareIconItem();
        item.setType(platform);
        item.setTitle(context.getString(titleRes));
        // Titles and icons are resolved once here, from this context's resources, not when the
        // grid is shown.
        item.setShareIcon(context.getResources().getDrawable(iconRes));
        platformSettings.setAttachUIObject(item);
        settings.put(platform, platformSettings);
    }
}
