// Replacement for Aliyun's VOD upload SDK: one file in an upload client's list.
package com.alibaba.sdk.android.vod.upload.model;

/**
 * Holds a path, video details and a volatile status that starts at STATUS_INIT.
 */
public class UploadFileInfo {

    public static final int STATUS_INIT = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAILURE = 3;
    public static final int STATUS_CANCELED = 4;

    private final String filePath;
    private final VodInfo vodInfo;
    private volatile int status = STATUS_INIT;

    public UploadFileInfo(String filePath, VodInfo vodInfo) {
        this.filePath = filePath;
        this.vodInfo = vodInfo;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
