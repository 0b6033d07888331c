// Replacement for Aliyun's VOD upload SDK: what a finished upload returns.
package com.alibaba.sdk.android.vod.upload.model;

public class VodUploadResult {

    private final String videoid;
    private final String imageUrl;

    public VodUploadResult(String videoid, String imageUrl) {
        this.videoid = videoid;
        this.imageUrl = imageUrl;
    }

    public String getVideoid() {
        return videoid;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
