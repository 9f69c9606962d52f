/*
 * Holds SDK settings: a static in-app block list and UUID prefix, plus per-instance flags
 * defaulting to false.
 */
package com.zennonex.targetone.util;

import java.util.ArrayList;
import java.util.List;

public class TargetOneSDKContext {

    public static List<String> blockInApp = new ArrayList<>();

    public static String uuidPrefix = null;

    public Boolean enableNotification = false;

    public Boolean enableLocation = false;

    public Boolean enableDevBuild = false;

    public String appName;

    /**
     * Long arithmetic: 30 × 60 × 1000 = 1,800,000 ms, 30 minutes.
     */
    public Long shortcorrtime = 30l * 60l * 1000l;

    public enum Service {
        FCM,
        XIAOMI
    }
}
