package com.evrovan.health.config;

import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.utils.SogouLog;

/**
 * Cache-aware result callback for config responses.
 */
public class ConfigCallback extends ResultCallback {
    /**
     * Failures are ignored, so the previously stored config stays in use.
     */
    @Override
    public void onFailure(FailedInfo errorInfo) {

    }

    /**
     * Success only logs the start page; persisting happens in onPostSuccess. The response must be an
     * AppConfig or the cast throws.
     */
    @Override
    public void onSuccess(Object response) {
        logConfig((AppConfig) response);
    }

    @Override
    public void onPostSuccess(Object response) {
        saveToCache((AppConfig) response);
    }

    public void saveToCache(AppConfig response) {
        ConfigManager.getInstance().saveConfigJson(response.toJson().toString());
    }

    public void logConfig(AppConfig config) {
        if (config.getStartPage()!=null) {
            SogouLog.debugWithTag("devuser", config.getStartPage().toString());
        }
    }
}
