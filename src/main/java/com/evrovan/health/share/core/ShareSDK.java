/*
 * Static registry of share platforms. The static block maps each platform name to its class. init
 * stores the settings map and builds one instance per class through its Context constructor.
 * Lookups call ShareUtils.initShare when init has not yet succeeded. Platforms read
 * sPlatformSettings while they are being constructed, so the map has to be stored before the
 * instances are made, which init does. The sorted array is cached until the instances are rebuilt.
 */
package com.evrovan.health.share.core;

import android.content.Context;

import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.share.ShareUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 分享SDK
 *
 */
public class ShareSDK {
    /**
     * Name-to-class table, filled by the static block before any instance exists.
     */
    private static Map<String, Class<? extends Platform>> sPlatformClzz = new HashMap<String, Class<? extends Platform>>();
    private static Map<String, Platform> sPlatformMap = new HashMap<String, Platform>();
    private static Platform[] sSortedPlatforms = null;
    /**
     * Set only after every platform has been built; after a failure it stays false, so the next
     * lookup calls ShareUtils.initShare again.
     */
    private static boolean sIsInit = false;
    static Map<String, PlatformSettings> sPlatformSettings = new HashMap<String, PlatformSettings>();

    static {
        // 微信朋友圈平台
        registerPlatform(PlatformType.PLATFORM_WEIXIN, WeixinPlatform.class);
        registerPlatform(PlatformType.PLATFORM_WEIXIN_FRIEND, WeixinFriendPlatform.class);
        // QQ
        registerPlatform(PlatformType.PLATFORM_QQ, QQPlatform.class);
        // QQ空间
        registerPlatform(PlatformType.PLATFORM_QZONE, QZonePlatform.class);
        // 新浪微博
        registerPlatform(PlatformType.PLATFORM_SINAWEIBO, SinaWeiboPlatform.class);
    }

    public static void init(Context context, Map<String, PlatformSettings> platformSettings) {
        sPlatformSettings = platformSettings;
        try {
            createInternalPlatforms(context);
            sIsInit = true;
        } catch (Exception ignored) {
        }
    }

    private static void createInternalPlatforms(Context context) {
        sPlatformMap.clear();
        // Clears the cached order so it is rebuilt from the new instances.
        sSortedPlatforms = null;
        for(String platformName : sPlatformClzz.keySet()) {
            Class<? extends Platform> clzz = sPlatformClzz.get(platformName);
            Class<?>[] parameterTypes = {Context.class};
            Object[] args = {context};
            try{
                Platform platform = clzz.getConstructor(parameterTypes).newInstance(args);
                sPlatformMap.put(platformName, platform);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PlatformRegistryException("platform " + platformName+" initialization failure");
            }
        }
    }

    private static void registerPlatform(String platformName, Class<? extends Platform> plaformClzz) {
        if (sPlatformMap.containsKey(platformName)) {
            throw new PlatformRegistryException("platform "+ platformName +" has allready registry");
        }
        sPlatformClzz.put(platformName, plaformClzz);
    }

    public static Platform getPlatform(String platformName) {
        if (!sIsInit) {
            ShareUtils.initShare(HealthApplication.getInstance());
        }
        Platform platform = sPlatformMap.get(platformName);
        // An unknown name throws rather than returning null; supportPlatform tests for a name
        // without throwing.
        if (platform == null) {
            throw new PlatformRegistryException("not found platform with name : " + platformName);
        } else {
            return platform;
        }
    }

    public static boolean supportPlatform(String platformName) {
        if (!sIsInit) {
            ShareUtils.initShare(HealthApplication.getInstance());
        }
        Platform platform = sPlatformMap.get(platformName);
        return platform != null;
    }

    public static Platform[] getSortedPlatforms() {
        if (!sIsInit) {
            ShareUtils.initShare(HealthApplication.getInstance());
        }
        // The sorted array is built on first use and reused until init clears it.
        if (sSortedPlatforms == null) {
            sSortedPlatforms = getSortedPlatformsInternal();
        }
        return sSortedPlatforms;
    }

    private static Platform[] getSortedPlatformsInternal() {
        Platform[] sortedPlatforms = new Platform[sPlatformMap.size()];
        sPlatformMap.values().toArray(sortedPlatforms);
        // Sorting uses Platform.compareTo, so every registered platform needs settings with a
        // sortId or this call throws.
        Arrays.sort(sortedPlatforms);
        return sortedPlatforms;
    }
}
