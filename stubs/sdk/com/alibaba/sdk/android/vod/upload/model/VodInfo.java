// Replacement for Aliyun's VOD upload SDK: a video's title, description, category and tags.
package com.alibaba.sdk.android.vod.upload.model;

import java.util.List;

public class VodInfo {

    private String title;
    private String desc;
    private Integer cateId;
    private List<String> tags;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setCateId(Integer cateId) {
        this.cateId = cateId;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
