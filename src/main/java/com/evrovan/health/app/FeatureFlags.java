/*
 * Mutable static on/off switches that other code reads and may change at run time.
 */
package com.evrovan.health.app;

/**
 * Static feature toggles.
 */
public class FeatureFlags {
    public static boolean featureFlagA = true;
    public static boolean showIntroduction = true;
    public static boolean shortcutEnabled = false;

}
