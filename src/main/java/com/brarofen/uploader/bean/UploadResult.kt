package com.brarofen.uploader.bean

/**
 * 上传结果
 *
 * @property videoId vod上传成功的videoId
 * @property fileUrl oss上传成功的fileUrl
 */
data class UploadResult(
        var videoId: String = "",
        var fileUrl: String = ""
)
