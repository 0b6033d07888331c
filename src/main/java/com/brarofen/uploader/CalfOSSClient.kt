/*
 * Puts one local file into an OSS bucket using temporary STS credentials, and reports progress, a
 * JSON result or failure to an OnUploadListener. The public upload checks the file first. Then
 * buildClient copies the credentials, bucket and object key from UploadInfo into fields, and init
 * builds a fresh OSS client from them. The private upload reads those same fields to send an
 * asynchronous put. All callers share one instance, so each call overwrites these fields, the
 * client and the ObjectMetadata. The completion callbacks clear the client only if no later call
 * has replaced it.
 */
package com.brarofen.uploader

import android.content.Context
import android.net.Uri
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.brarofen.uploader.bean.UploadInfo
import com.brarofen.uploader.bean.UploadResult
import com.brarofen.uploader.interf.OnUploadListener
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.jvm.JvmStatic

/**
 * Only one instance exists, reached through getClient; the private constructor stops any other
 * from being made.
 */
class CalfOSSClient private constructor() {

    companion object {
        private const val TAG = "CalfOSSClient"
        private const val AGENT = "calf_android"

        private val client = CalfOSSClient()

        @JvmStatic
        fun getClient() = client
    }

    /**
     * This is configured once in the init block and passed to every OSSClient that init creates,
     * so its timeouts and retry count apply to each upload.
     */
    private val conf = ClientConfiguration()
    /**
     * One metadata object serves every put; the private upload overwrites its content type and MD5
     * before attaching it to the request.
     */
    private val metadata = ObjectMetadata()

    /**
     * This is null until init succeeds. The public upload sets it to null before rebuilding, and
     * the completion callbacks clear it once their put ends.
     */
    private var ossClient: OSS? = null

    /**
     * These stay empty until buildClient fills them from an UploadInfo, so calling init before any
     * upload reports onFailed at the first check.
     */
    private var endpoint = ""
    private var accessKeyId = ""
    private var secretKeyId = ""
    private var securityToken = ""
    private var bucket = ""
    private var objectKey = ""

    /**
     * Both timeouts are 15 seconds (15 * 1000 ms), failed requests are retried up to twice, and at
     * most five requests run at once.
     */
    init {
        conf.connectionTimeout = 15 * 1000
        conf.socketTimeout = 15 * 1000
        conf.maxConcurrentRequest = 5
        conf.maxErrorRetry = 2
        conf.setHttpDnsEnable(true)
        conf.setUserAgentMark(AGENT)
    }

    /**
     * Each check returns after a single onFailed, so only the first empty value is logged, checked
     * in the order accessKeyId, secretKeyId, securityToken, endpoint. The bucket is not checked
     * here but in the private upload.
     */
    fun init(context: Context, listener: OnUploadListener? = null) {
        if (accessKeyId.isEmpty()) {
            Logger.e(TAG, "accessKeyId must be not empty")
            listener?.onFailed()
            return
        }
        if (secretKeyId.isEmpty()) {
            Logger.e(TAG, "secretKeyId must be not empty")
            listener?.onFailed()
            return
        }
        if (securityToken.isEmpty()) {
            Logger.e(TAG, "securityToken must be not empty")
            listener?.onFailed()
            return
        }
        if (endpoint.isEmpty()) {
            Logger.e(TAG, "endpoint must be not empty")
            listener?.onFailed()
            return
        }

        val stsProvider = OSSStsTokenCredentialProvider(
            accessKeyId,
            secretKeyId,
            securityToken
        )
        // This is reached only when all four values are non-empty; on any earlier return ossClient
        // keeps its previous value.
        ossClient = OSSClient(context, endpoint, stsProvider, conf)
    }

    fun upload(
        context: Context,
        uploadInfo: UploadInfo,
        listener: OnUploadListener? = null
    ) {
        // An empty path and a missing file both end with one onFailed, and no credentials are
        // stored or client built.
        if (uploadInfo.path.isEmpty()) {
            Logger.e(TAG, "File is not exists.")
            listener?.onFailed()
            return
        }
        val file = File(uploadInfo.path)
        if (!file.exists()) {
            Logger.e(TAG, "File is not exists.")
            listener?.onFailed()
            return
        }

        // The credentials must be stored and the client built before the put, because the private
        // upload reads ossClient, bucket and objectKey as set here. An earlier client is not reused:
        // when init refuses these credentials, it has reported onFailed and nothing is put.
        ossClient = null
        buildClient(context, uploadInfo, listener)
        if (ossClient == null) return

        upload(uploadInfo, file, listener)
    }

    private fun buildClient(
        context: Context,
        uploadInfo: UploadInfo,
        listener: OnUploadListener? = null
    ) {
        accessKeyId = uploadInfo.accessKeyId
        secretKeyId = uploadInfo.accessKeySecret
        securityToken = uploadInfo.securityToken
        endpoint = uploadInfo.endpoint
        bucket = uploadInfo.bucket
        // The object key is the file URI from UploadInfo, which onSuccess also hands back as
        // fileUrl.
        objectKey = uploadInfo.fileUri
        init(context, listener)
    }

    private fun upload(uploadInfo: UploadInfo, file: File, listener: OnUploadListener?) {
        val client = ossClient
        if (client == null) {
            listener?.onFailed()
            Logger.e(TAG, "OSS client must be not null")
            return
        }
        // An empty bucket is found only after init has accepted the credentials, so the freshly
        // built client is dropped here.
        if (bucket.isEmpty()) {
            Logger.e(TAG, "bucket must be not empty")
            listener?.onFailed()
            ossClient = null
            return
        }

        val put = PutObjectRequest(bucket, objectKey, Uri.fromFile(file))
        // When the type cannot be detected, getContentType gives an empty string rather than null.
        val contentType = getContentType(file.absolutePath)
        metadata.contentType = contentType
        // The MD5 is computed from the file's bytes before the put and sent with it, so the server
        // can check the received content against it.
        metadata.contentMD5 = BinaryUtil.calculateBase64Md5(file.absolutePath)
        put.metadata = metadata

        // Each progress tick from the SDK is forwarded to the listener with its sizes unchanged.
        put.progressCallback =
            OSSProgressCallback<PutObjectRequest> { _, currentSize, totalSize ->
                listener?.onProgress(
                    currentSize,
                    totalSize
                )
            }

        // The put returns at once and a callback runs later. Because the callback uses the
        // uploadInfo and client captured by this call, a later upload that changes the fields does
        // not alter this result.
        client.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                val uploadResult = UploadResult()
                uploadResult.videoId = uploadInfo.videoId
                // The result carries the caller's videoId and object key; nothing is taken from
                // PutObjectResult.
                uploadResult.fileUrl = uploadInfo.fileUri

                listener?.onSucceed(Gson().toJson(uploadResult))
                // The next upload must build a new client from its own credentials; one that a
                // later upload has built already stays.
                if (ossClient === client) ossClient = null
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                // Client-side errors are only printed. For service errors, the code, request id,
                // host id and raw message are logged after onFailed is reported.
                clientException?.printStackTrace()
                listener?.onFailed()
                serviceException?.let {
                    Logger.e(TAG, "ErrorCode: " + it.errorCode)
                    Logger.e(TAG, "RequestId: " + it.requestId)
                    Logger.e(TAG, "HostId: " + it.hostId)
                    Logger.e(TAG, "RawMessage: " + it.rawMessage)
                }
                // This is the same identity check as in onSuccess: a client that a newer upload
                // built stays in place.
                if (ossClient === client) ossClient = null
            }

        })
    }

    /**
     * Takes the content type from the path through Files.probeContentType, and gives an empty
     * string when that returns null or throws.
     */
    private fun getContentType(filePath: String): String {
        val path: Path = Paths.get(filePath)
        return try {
            // probeContentType returns null when the type cannot be determined
            Files.probeContentType(path) ?: ""
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

}
