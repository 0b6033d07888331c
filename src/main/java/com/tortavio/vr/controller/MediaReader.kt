/*
 * Reads the device's shared photos and videos from MediaStore into VrMediaBean lists, builds
 * thumbnails, and deletes items by content URI. Each query projects a fixed column array and reads
 * each column by its position in that array, so projection order and reads stay tied together.
 * getAllMedia joins both lists and re-sorts them, and delete uses the url that the readers stored
 * on each bean. The only state is the constant projections and base URIs.
 */
package com.tortavio.vr.controller

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import com.tortavio.vr.model.VrMediaBean
import java.io.File

object MediaReader {
    private const val TAG = "MediaReader"

    /**
     * Column projection for image queries; a column's position here is its index in the returned
     * cursor, so DATA, at position 7, is read from cursor column 7.
     */
    private val IMAGE_DATA = arrayOf(
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.DISPLAY_NAME,
        MediaStore.Images.ImageColumns.MIME_TYPE,
        MediaStore.Images.ImageColumns.DATE_ADDED,
        MediaStore.Images.ImageColumns.LATITUDE,
        MediaStore.Images.ImageColumns.LONGITUDE,
        MediaStore.Images.ImageColumns.SIZE,
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.ImageColumns.WIDTH,
        MediaStore.Images.ImageColumns.HEIGHT
    )
    /**
     * The extra DURATION entry moves DATA to position 8 and WIDTH and HEIGHT one place later than
     * in IMAGE_DATA; indexOf follows this without hard-coded numbers.
     */
    private val VIDEO_DATA = arrayOf(
        MediaStore.Video.VideoColumns._ID,
        MediaStore.Video.VideoColumns.DISPLAY_NAME,
        MediaStore.Video.VideoColumns.MIME_TYPE,
        MediaStore.Video.VideoColumns.DATE_ADDED,
        MediaStore.Video.VideoColumns.LATITUDE,
        MediaStore.Video.VideoColumns.LONGITUDE,
        MediaStore.Video.VideoColumns.SIZE,
        MediaStore.Video.VideoColumns.DURATION,
        MediaStore.Video.VideoColumns.DATA,
        MediaStore.Video.VideoColumns.WIDTH,
        MediaStore.Video.VideoColumns.HEIGHT
    )
    /**
     * Each base URI is both the query target and the prefix that every row's _ID is appended to.
     */
    private val IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /**
     * Returns images newest-modified first, or an empty list when no cursor comes back; rows whose
     * DATA path no longer exists on disk are skipped before any other column is read.
     */
    @SuppressLint("Range")
    fun getAllImage(context: Context): List<VrMediaBean> {
        val cursor = context.contentResolver.query(
            IMAGE_URI,
            IMAGE_DATA, null, null,
            MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC"
        ) ?: return emptyList()
        val imageList = mutableListOf<VrMediaBean>()

        while (cursor.moveToNext()) {
            val path = cursor.getString(IMAGE_DATA.indexOf(MediaStore.Images.ImageColumns.DATA))
            if (!File(path).exists()) continue
            val bean = VrMediaBean()
            val id: String = cursor.getString(cursor.getColumnIndex(IMAGE_DATA[0]))
            // The _ID, read as text and parsed to Long, is appended to IMAGE_URI, so an id of 42
            // gives IMAGE_URI plus /42, which delete later parses back from bean.url.
            val fileUri: Uri = ContentUris.withAppendedId(IMAGE_URI, id.toLong())
            val name: String = cursor.getString(IMAGE_DATA.indexOf(MediaStore.Images.ImageColumns.DISPLAY_NAME))
            cursor.getString(IMAGE_DATA.indexOf(MediaStore.Images.ImageColumns.MIME_TYPE))
            // MediaStore reports DATE_ADDED in seconds since the epoch, so addDate holds seconds.
            val addTime: Long =  cursor.getLong(IMAGE_DATA.indexOf(MediaStore.Images.ImageColumns.DATE_ADDED))
            val size: Long = cursor.getLong(IMAGE_DATA.indexOf(MediaStore.Images.ImageColumns.SIZE))
            val width: Int = cursor.getInt(IMAGE_DATA.indexOf(MediaStore.Images.ImageColumns.WIDTH))
            val height: Int = cursor.getInt(IMAGE_DATA.indexOf(MediaStore.Images.ImageColumns.HEIGHT))
            bean.id = id
            bean.mediaType = VrMediaBean.MediaType.PHOTO
            bean.name = name
            bean.url = fileUri.toString()
            bean.addDate =  addTime // 获取日期
            bean.path = path
            bean.size = size//返回值为byte
            bean.width = width
            bean.height = height
            bean.latitude = 0F
            bean.longitude = 0F
            imageList.add(bean)
        }
        cursor.close()
        return imageList
    }

    /**
     * Returns a thumbnail, or null when the pre-Q query gives no cursor or any step throws;
     * failures log only the URI. From Android Q the resolver scales to the 100x100 size hint;
     * earlier versions look up the file path and build a MINI_KIND thumbnail from it.
     */
    fun getImageThumbnail(context: Context, uri: Uri): Bitmap? {
        return try {
            val thumb: Bitmap?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumb = context.contentResolver.loadThumbnail(uri, Size(100, 100), null)
            } else {
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = context.contentResolver.query(uri, projection, null, null, null)
                if (cursor != null) {
                    cursor.moveToNext()
                    val videoPath = cursor.getString(cursor.getColumnIndex(projection[0]))
                    cursor.close()
                    thumb = ThumbnailUtils.createVideoThumbnail(
                        videoPath,
                        MediaStore.Images.Thumbnails.MINI_KIND
                    )
                } else {
                    thumb = null
                }
            }
            thumb
        } catch (e: Exception) {
            Log.e(TAG, "uri: $uri")
            null
        }
    }

    /**
     * Returns videos newest-modified first, or an empty list without a cursor; unlike getAllImage
     * it keeps rows whose file is missing, and latitude and longitude stay at the bean default of
     * 0.
     */
    @SuppressLint("Range")
    fun getAllVideo(context: Context): List<VrMediaBean> {
        val cursor = context.contentResolver.query(VIDEO_URI, VIDEO_DATA, null, null,
                MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC")
                ?: return emptyList()
        val videoList = mutableListOf<VrMediaBean>()
        while (cursor.moveToNext()) {
            val bean = VrMediaBean()
            val id: String = cursor.getString(cursor.getColumnIndex(VIDEO_DATA[0]))
            val fileUri: Uri = ContentUris.withAppendedId(VIDEO_URI, id.toLong())
            val path: String = cursor.getString(VIDEO_DATA.indexOf(MediaStore.Video.VideoColumns.DATA))
            val name: String = cursor.getString(VIDEO_DATA.indexOf(MediaStore.Video.VideoColumns.DISPLAY_NAME))
            cursor.getString(VIDEO_DATA.indexOf(MediaStore.Video.VideoColumns.MIME_TYPE))
            val addTime: Long = cursor.getLong(VIDEO_DATA.indexOf(MediaStore.Video.VideoColumns.DATE_ADDED))
            cursor.getFloat(VIDEO_DATA.indexOf(MediaStore.Video.VideoColumns.LATITUDE))
            cursor.getFloat(VIDEO_DATA.indexOf(MediaStore.Video.VideoColumns.LONGITUDE))
            val size: Long = cursor.getLong(VIDEO_DATA.indexOf(MediaStore.Video.VideoColumns.SIZE))
            // MediaStore reports DURATION in milliseconds.
            val duration: Long = cursor.getLong(VIDEO_DATA.indexOf(MediaStore.Video.VideoColumns.DURATION))
            val width: Int = cursor.getInt(VIDEO_DATA.indexOf(MediaStore.Video.VideoColumns.WIDTH))
            val height: Int = cursor.getInt(VIDEO_DATA.indexOf(MediaStore.Video.VideoColumns.HEIGHT))
            bean.id = id
            bean.mediaType = VrMediaBean.MediaType.VIDEO
            bean.url = fileUri.toString()
            bean.addDate = addTime //获取日期
            bean.name = name
            bean.path = path
            bean.size = size //返回值为byte
            bean.duration = duration
            bean.width = width
            bean.height = height
            videoList.add(bean)
        }
        cursor.close()
        return videoList
    }

    /**
     * Puts images before videos, then sorts ascending by addDate, so the oldest item comes first;
     * sortBy is stable, so an image and a video with equal addDate keep image-first order.
     */
    fun getAllMedia(context: Context): List<VrMediaBean> {
        val imageList = getAllImage(context)
        val videoList = getAllVideo(context)
        val result = mutableListOf<VrMediaBean>()
        result.addAll(imageList)
        result.addAll(videoList)
        if (result.size > 1) {
            result.sortBy { it.addDate }
        }
        return result
    }

    /**
     * Deletes the row whose content URI is stored in bean.url; the deleted-row count is dropped,
     * so callers cannot tell whether anything was removed.
     */
    fun delete(context: Context, bean: VrMediaBean) {
        context.contentResolver.delete(Uri.parse(bean.url), null, null)
    }

    /**
     * One resolver delete per bean in list order; an exception from one call stops the rest.
     */
    fun delete(context: Context, list: List<VrMediaBean>) {
        list.forEach { delete(context, it) }
    }
}
