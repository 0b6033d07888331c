/*
 * Uploads one video file to the VOD service through the Alibaba VOD upload SDK, and forwards
 * progress, a JSON result or failure to an OnUploadListener. Each upload builds a new
 * VODUploadClientImpl and stores it in vodUploadClient. It then sets up the client with the STS
 * credentials and a callback, adds the single file and starts it. The per-file, stop, pause and
 * resume methods act on whichever client the latest upload stored, and do nothing before the first
 * upload.
 */
package com.brarofen.uploader

import android.content.Context
import com.alibaba.sdk.android.vod.upload.VODUploadCallback
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo
import com.alibaba.sdk.android.vod.upload.model.VodInfo
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig
import com.aliyun.vod.log.core.AliyunLoggerManager
import com.brarofen.uploader.bean.UploadInfo
import com.brarofen.uploader.bean.UploadResult
import com.brarofen.uploader.interf.OnUploadListener
import com.google.gson.Gson
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * One shared instance is reached through getClient; a second upload replaces the client reference
 * that the control methods use.
 */
class CalfVODClient private constructor() {

    companion object {
        private val client = CalfVODClient()

        @JvmStatic
        fun getClient() = client
    }

    var vodUploadClient: VODUploadClientImpl? = null

    // 上传设置
    private val clientConfig by lazy {
        // This is built on first use and reused by every client that upload creates: two retries,
        // with 15-second connection and socket timeouts.
        VodHttpClientConfig.Builder()
            .setMaxRetryCount(2)// 设置重试次数
            .setConnectionTimeout(15 * 1000)// 设置链接超时时间
            .setSocketTimeout(15 * 1000)// 设置socke超时时间
            .build()
    }

    init {
        // Turns on the SDK's logging once, when the single instance is created.
        AliyunLoggerManager.toggleLogger(true)
    }

    fun upload(
        context: Context,
        uploadInfo: UploadInfo,
        listener: OnUploadListener?
    ) {
        val vodInfo = VodInfo()
        // 设置视频标题
        vodInfo.setTitle(uploadInfo.title.ifEmpty { File(uploadInfo.path).name })
        // 设置视频描述
        vodInfo.desc = uploadInfo.desc
        //设置分类
        if (uploadInfo.cateId != -1) {
            vodInfo.setCateId(uploadInfo.cateId)
        }
        //设置标签
        if (uploadInfo.tags.isNotEmpty()) {
            vodInfo.setTags(uploadInfo.tags)
        }
        // A new client is made on every call, and the reference to the previous one is
        // overwritten.
        vodUploadClient = VODUploadClientImpl(context)
        vodUploadClient!!.setVodHttpClientConfig(clientConfig)
        vodUploadClient!!.init(
            uploadInfo.accessKeyId,
            uploadInfo.accessKeySecret,
            uploadInfo.securityToken,
            uploadInfo.expiration,
            object : VODUploadCallback() {
                // This only calls the base method; the listener hears of the start from
                // UploadClient's onStart instead.
                override fun onUploadStarted(uploadFileInfo: UploadFileInfo?) {
                    super.onUploadStarted(uploadFileInfo)
                }

                override fun onUploadProgress(
                    info: UploadFileInfo?,
                    uploadedSize: Long,
                    totalSize: Long
                ) {
                    super.onUploadProgress(info, uploadedSize, totalSize)
                    listener?.onProgress(uploadedSize, totalSize)
                }

                override fun onUploadSucceed(info: UploadFileInfo?, result: VodUploadResult) {
                    super.onUploadSucceed(info, result)
                    val uploadResult = UploadResult()
                    // Only non-empty values overwrite the UploadResult fields, and imageUrl from
                    // the SDK result becomes fileUrl.
                    if (result.videoid.isNotEmpty()) {
                        uploadResult.videoId = result.videoid
                    }
                    if (result.imageUrl.isNotEmpty()) {
                        uploadResult.fileUrl = result.imageUrl
                    }
                    listener?.onSucceed(Gson().toJson(uploadResult))
                }

                // The code and message are dropped, so the listener learns only that the upload
                // failed.
                override fun onUploadFailed(info: UploadFileInfo?, code: String?, message: String?) {
                    super.onUploadFailed(info, code, message)
                    listener?.onFailed()
                }
            })
        // This method does not check that the file exists; UploadClient.uploadByVod does so before
        // calling it.
        vodUploadClient!!.addFile(uploadInfo.path, vodInfo)
        vodUploadClient!!.start()
    }

    /**
     * Index-based calls go to the current vodUploadClient, and each upload's client holds only the
     * one file added above.
     */
    fun deleteFile(index: Int) {
        vodUploadClient?.deleteFile(index)
    }

    fun clearFiles() {
        vodUploadClient?.clearFiles()
    }

    fun cancelFile(index: Int) {
        vodUploadClient?.cancelFile(index)
    }

    fun resumeFile(index: Int) {
        vodUploadClient?.resumeFile(index)
    }

    /**
     * Like the other control methods, this does nothing while vodUploadClient is still null.
     */
    fun stop() {
        vodUploadClient?.stop()
    }

    fun pause() {
        vodUploadClient?.pause()
    }

    fun resume() {
        vodUploadClient?.resume()
    }

}
