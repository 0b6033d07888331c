/*
 * Holds one photo or video entry as a serializable, mutable data class that MediaReader fills from
 * MediaStore rows; the nested annotation classes hold the Int codes for mediaType and vrType.
 * Every constructor property takes part in equals and hashCode, so toggling selected changes both,
 * which matters for beans kept in sets or used as map keys.
 */
package com.tortavio.vr.model

import java.io.Serializable
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * vr媒体资源类
 */
data class VrMediaBean(
    var mediaType: Int = VrMediaBean.MediaType.PHOTO,
    var name: String = "", // 文件名称
    var path: String = "", // 全路径
    var url: String = "", // content:// 地址
    var author: String? = "", // 作者
    var addDate: Long = 0, // 添加时间
    var vrType: Int = VrMediaBean.MediaVrType.TYPE_180_2D, // vr类型
    var latitude: Float = 0F, // 经纬度
    var longitude: Float = 0F,
    var width: Int = 0, // 宽
    var height: Int = 0, // 高
    var size: Long = 0, // 大小
    var iso: String = "", // iso
    var fps: Int = 0, // 帧率
    var duration: Long = 0, // 视频时长
    var selected: Boolean = false,
    var id: String = ""
) : Serializable {

    /**
     * SOURCE retention keeps this marker out of compiled code, and the properties are plain Int,
     * so any value is accepted.
     */
    @MustBeDocumented
    @Retention(AnnotationRetention.SOURCE)
    @Target(
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.FIELD,
        AnnotationTarget.FUNCTION
    )
    annotation class MediaType {
        companion object {
            const val PHOTO = 16
            const val VIDEO = 256
        }
    }

    @MustBeDocumented
    @Retention(AnnotationRetention.SOURCE)
    @Target(
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.FIELD,
        AnnotationTarget.FUNCTION,
        AnnotationTarget.TYPE,
        AnnotationTarget.CLASS,
        AnnotationTarget.PROPERTY
    )
    /**
     * Codes for vrType; a new bean starts at TYPE_180_2D.
     */
    annotation class MediaVrType {
        companion object {
            const val TYPE_180_2D = 1
            const val TYPE_180_3D = 2
            const val TYPE_360_2D = 3
            const val TYPE_FLAT_3D = 4
            const val TYPE_NORMAL = 6
        }
    }
}
