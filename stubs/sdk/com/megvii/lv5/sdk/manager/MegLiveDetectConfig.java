// Stand-in for Megvii's face-verification SDK: the settings of a detection.
package com.megvii.lv5.sdk.manager;

/**
 * Holds three settings; the host can be set but is never read back.
 */
public class MegLiveDetectConfig {

    private String bizToken;
    private String host;
    private String modelPath;

    public String getBizToken() {
        return bizToken;
    }

    public void setBizToken(String bizToken) {
        this.bizToken = bizToken;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getModelPath() {
        return modelPath;
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }
}
