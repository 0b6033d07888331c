// Replacement for the log switch of Aliyun's VOD upload SDK: it turns the replacement's own logging on or off.
package com.aliyun.vod.log.core;

public class AliyunLoggerManager {

    private static volatile boolean enabled;

    public static void toggleLogger(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
