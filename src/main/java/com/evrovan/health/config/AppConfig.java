/*
 * Groups the versioned launch configuration: a version number plus start page, home banner and
 * activity sections. Parser builds each section by handing the matching sub-object to that
 * section's own parser. toJson writes the sections back under the same keys, which is the text
 * ConfigProviderImpl stores and compares by version.
 */
package com.evrovan.health.config;

import org.json.JSONObject;

import com.taltevel.common.json.JsonConvertible;

/**
 * App-level config model: version, start page, home banner and activity config.
 */
public class AppConfig implements JsonConvertible {


    /**
     * Shared parser that ConfigProviderImpl uses for both downloaded and stored JSON.
     */
    public static final Parser PARSER = new Parser();

    /**
     * 版本号
     */
    private int version;


    /**
     * 启动页
     */
    private StartPageConfig startPage;

    /**
     * 首页广告
     */
    private HomeBannerConfig homeBanner;


    private ActivityConfig activity;


    public int getVersion() {
        return version;
    }


    public StartPageConfig getStartPage() {
        return startPage;
    }

    public HomeBannerConfig getHomeBanner() {
        return homeBanner;
    }


    public ActivityConfig getActivity() {
        return activity;
    }

    /**
     * Each section is written through its own toJson. A null section is left out.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(Parser.VERSION, getVersion());
            json.put(Parser.STARTPAGE, startPage == null ? null : startPage.toJson());
            json.put(Parser.HOMEBANNER, homeBanner == null ? null : homeBanner.toJson());
            json.put(Parser.ACTIVITY, activity == null ? null : activity.toJson());
        } catch (Exception e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    public static class Parser implements JsonConvertible.Factory {

        private static final String VERSION = "version";
        private static final String STARTPAGE = "startpage";
        private static final String HOMEBANNER = "homebanner";
        private static final String ACTIVITY = "activity";

        @Override
        public Object fromJson(JSONObject json) {
            return parse(json);
        }

        /**
         * Returns null only for null input, and version falls back to 0 when it is missing. A
         * missing section passes null to its parser, and ActivityConfig's parser turns that into a
         * null activity. If a section parser throws, the exception is printed, later sections stay
         * unset, and the partly filled object is still returned.
         */
        public AppConfig parse(JSONObject json) {
            AppConfig appConfig = null;

            if (json != null) {
                try {
                    appConfig = new AppConfig();
                    appConfig.version = json.optInt(VERSION);
                    appConfig.startPage = StartPageConfig.FACTORY.parse(json.optJSONObject(STARTPAGE));
                    appConfig.homeBanner = HomeBannerConfig.FACTORY.parse(json.optJSONObject(HOMEBANNER));
                    appConfig.activity = ActivityConfig.PARSER.parse(json.optJSONObject(ACTIVITY));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return appConfig;
        }
    }

}
