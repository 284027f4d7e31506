package com.evrovan.health.base;

public class AppFlags {
    /** 测试开关 */
    private static boolean sEnabled = false;

    /**
     * Whether the application runs in the debug mode.
     */
    private static boolean sDebugMode = false;

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }
}
