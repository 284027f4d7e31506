package com.evrovan.health.config;

/**
 * Contract for loading and updating app config from network and storage.
 */
public interface ConfigProvider {
    /**
     * Read accessors for each config section, plus saving downloaded config and the home banner
     * closed flag.
     */
    ActivityConfig getActivityConfig();

    HomeBannerConfig getHomeBanner();

    StartPageConfig getStartPage();

    boolean saveConfigJson(String configJson);

    boolean updateStartPageFlag(boolean remove);
}
