/*
 * Serves app config sections from an in-memory AppConfig that is loaded from the database on first
 * need and replaced whenever a new config is saved. Each section getter returns the cached section
 * only while it is still valid. It returns null when there is no config, the section is missing or
 * invalid, or an error occurs. Saving merges the downloaded JSON with the cached copy so a locally
 * recorded home banner closed flag can be kept, then updates both the memory copy and the database
 * row.
 */
package com.evrovan.health.config;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigProviderImpl implements ConfigProvider {


    /**
     * Returns the activity only when isExpired is false, that is, when the current time lies
     * inside its window.
     */
    @Override
    public ActivityConfig getActivityConfig() {
        try {
            if (getCachedConfig() != null) {
                ActivityConfig activityConfig = getCachedConfig().getActivity();
                if (activityConfig != null && !activityConfig.isExpired()) {
                    return activityConfig;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    @Override
    public HomeBannerConfig getHomeBanner() {
        try {
            if (getCachedConfig() != null) {
                HomeBannerConfig homeBannerConfig = getCachedConfig().getHomeBanner();
                if (homeBannerConfig != null && !homeBannerConfig.isExpired() && !homeBannerConfig.isClosed()) {
                    return homeBannerConfig;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    @Override
    public StartPageConfig getStartPage() {
        try {
            if (getCachedConfig() != null) {
                StartPageConfig startPageConfig = getCachedConfig().getStartPage();
                if (startPageConfig != null && !startPageConfig.isExpired()) {
                    return startPageConfig;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    @Override
    public boolean saveConfigJson(String configDownloaded) {
        try {
            String networkConfig = mergeConfig(configDownloaded);
            if (networkConfig == null) {
                return false;
            }

            cachedConfig = AppConfig.PARSER.parse(new JSONObject(networkConfig));
            ConfigDao.saveConfig(networkConfig);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Static, so it is shared by all instances; null means not loaded. It stays null while the
     * database holds no valid config, so each getter reads the database again.
     */
    public static AppConfig cachedConfig = null;

    /**
     * 从数据库读取配置信息，json格式
     */
    public JSONObject readStoredConfig() {
        try {
            return new JSONObject(ConfigDao.loadConfigJson());
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * 合并网络端的配置信息，保留本地持久化的首页广告关闭状态
     */
    private String mergeConfig(final String configFromNetwork) {
        String mergeConfig = null;
        try {
            JSONObject networkJson = new JSONObject(configFromNetwork);

            AppConfig networkConfig = AppConfig.PARSER.parse(networkJson);
            AppConfig cachedConfig = getCachedConfig();
            if (cachedConfig != null && cachedConfig.getVersion() >= networkConfig.getVersion()
                    && networkConfig.getHomeBanner() != null && cachedConfig.getHomeBanner() != null) {

                networkConfig.getHomeBanner().setClosed(cachedConfig.getHomeBanner().isClosed());

            }

            mergeConfig=networkConfig.toJson().toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mergeConfig;
    }

    /**
     * 更新首页广告关闭状态
     */
    @Override
    public boolean updateStartPageFlag(boolean closed) {

        if (cachedConfig == null) {
            JSONObject configJson = readStoredConfig();
            cachedConfig = AppConfig.PARSER.parse(configJson);
        }

        if (cachedConfig == null || cachedConfig.getHomeBanner() == null) {
            return false;
        }
        cachedConfig.getHomeBanner().setClosed(closed);
        return ConfigDao.saveConfig(cachedConfig.toJson().toString());

    }

    /**
     * readStoredConfig returns null for a missing or invalid row, and the parser returns null for
     * null input, so in that case the field stays unset.
     */
    private AppConfig getCachedConfig() {
        if (cachedConfig != null) {
            return cachedConfig;
        } else {
            JSONObject configJson = readStoredConfig();
            cachedConfig = AppConfig.PARSER.parse(configJson);
            return cachedConfig;
        }
    }

}
