/*
 * Callbacks for one upload: start, progress as current against total size, a string result, or
 * failure.
 */
package com.brarofen.uploader.interf

interface OnUploadListener {
    fun onStart()
    fun onProgress(currentSize: Long, totalSize: Long)
    fun onSucceed(result: String)
    fun onFailed()
}
