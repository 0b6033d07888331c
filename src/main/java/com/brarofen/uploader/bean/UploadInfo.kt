package com.brarofen.uploader.bean

/**
 * 上传的任务信息
 * @property path 文件所在的路径
 * @property title 标题
 * @property desc 描述
 * @property cateId 分类
 * @property tags 标签
 * @property accessKeyId 访问凭证
 * @property accessKeySecret 访问凭证
 * @property bucket 配置
 * @property callbackUrl 配置
 * @property endpoint 配置
 * @property expiration 过期时间
 * @property fileUri 文件地址
 * @property securityToken 临时授权的token 安全访问的凭证
 * @property videoId vod上传文件成功返回videoId
 */
data class UploadInfo(
        var path: String = "",
        var title: String = "",
        var desc: String = "",
        var cateId: Int = -1,
        var tags: MutableList<String> = ArrayList(),
        var accessKeyId: String = "",
        var accessKeySecret: String = "",
        var bucket: String = "",
        var callbackUrl: String = "",
        var endpoint: String = "",
        var expiration: String = "",
        var fileUri: String = "",
        var securityToken: String = "",
        var videoId: String = ""
)
