package com.brarofen.uploader.bean

/**
 * @property type 上传类型
 */
enum class UploadType(val type: Int) {
    /**
     * VOD uploads report their result through UploadResult.videoId.
     */
    VOD(0),
    /**
     * OSS uploads report their result through UploadResult.fileUrl.
     */
    OSS(1)
}
