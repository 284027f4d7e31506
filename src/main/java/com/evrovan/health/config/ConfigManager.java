/*
 * Hands out one lazily created ConfigProviderImpl behind the ConfigProvider interface, built on
 * the first getInstance call.
 */
package com.evrovan.health.config;

/**
 * Public config manager facade.
 */

public class ConfigManager {
    public static ConfigProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final ConfigProvider INSTANCE = new ConfigProviderImpl();
    }
}
