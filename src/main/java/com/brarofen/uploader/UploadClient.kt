/*
 * Parses JSON upload parameters into UploadInfo and hands them, according to uploadType, to the
 * OSS or VOD singleton. onStart is always reported first, and a parse failure then ends with
 * onFailed.
 */
package com.brarofen.uploader

import android.content.Context
import com.brarofen.uploader.bean.UploadInfo
import com.brarofen.uploader.bean.UploadType
import com.brarofen.uploader.interf.OnUploadListener
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import java.io.File

class UploadClient {

    companion object {
        private const val TAG = "CalfOSSClient"
    }

    /**
     * onStart fires before the type is checked. A type matching neither UploadType.VOD nor
     * UploadType.OSS returns with no further callback.
     */
    fun upload(context: Context, params: String, uploadType: Int, listener: OnUploadListener?) {
        listener?.onStart()
        if (uploadType == UploadType.VOD.type) {
            uploadByVod(context, params, listener)
            return
        }
        if (uploadType == UploadType.OSS.type) {
            uploadByOss(context, params, listener)
            return
        }
    }

    private fun uploadByOss(context: Context, params: String, listener: OnUploadListener?) {
        val uploadInfo = getUploadInfo(params)
        if (uploadInfo == null) {
            listener?.onFailed()
            return
        }
        CalfOSSClient.getClient().upload(context, uploadInfo, listener)
    }

    private fun uploadByVod(context: Context, params: String, listener: OnUploadListener?) {
        val uploadInfo = getUploadInfo(params)
        if (uploadInfo == null) {
            listener?.onFailed()
            return
        }
        // The VOD path checks that the file exists here, while the OSS path leaves that check to
        // CalfOSSClient.upload.
        if (!File(uploadInfo.path).exists()) {
            Logger.e(TAG, "File is not exists.")
            listener?.onFailed()
            return
        }
        CalfVODClient.getClient().upload(context, uploadInfo, listener)
    }

    /**
     * Any exception thrown by Gson, such as one for malformed JSON, becomes null, which both
     * callers report as onFailed.
     */
    private fun getUploadInfo(params: String): UploadInfo? {
        return try {
            Gson().fromJson(params, UploadInfo::class.java)
        } catch (e: Exception) {
            return null
        }
    }

}
