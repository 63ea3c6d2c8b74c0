/*
 * Holds one recording entry from a recording list response as a list row, or as a section header
 * row. The main constructor takes its id from SVSUtils.parseRecVoId and then copies the fields
 * through update, which can be called again to refresh the same object. The no-argument
 * constructor makes a HEADER row instead. Times are stored in seconds and turned into Date and
 * millisecond values on each read. Equality and hashing depend on id alone.
 */
package com.zalvono.svslib.core.model

import android.graphics.Bitmap
import com.zalvono.svslib.core.define.CamDefine
import com.zalvono.svslib.core.define.RecDefine
import com.zalvono.svslib.core.util.SVSUtils
import com.zalvono.svslib.core.vos.rec.SVSRecListVo
import java.util.Date

open class RecModel : BaseModel, Swipeable {

    constructor(recVo: SVSRecListVo.SVSRecsVo.SVSRecVo) : super(SVSUtils.parseRecVoId(recVo)) {
        update(recVo)
    }

    /**
     * Overwrites each copied field from the value object but leaves the id given to the base class
     * unchanged.
     */
    fun update(recVo: SVSRecListVo.SVSRecsVo.SVSRecVo) {
        snapshotBase64 = recVo.snapshotBase64
        fileName = recVo.name
        videoCodec = recVo.videoCodec
        videoType = CamDefine.VideoType.get(recVo.videoType)
        audioType = CamDefine.AudioType.get(recVo.audioFormat)
        cameraId = recVo.cameraId
        camIdOnRecServer = recVo.camIdOnRecServer
        idOnRecServer = recVo.idOnRecServer
        frameCount = recVo.frameCount
        mountId = recVo.mountId
        archId = recVo.archId
        dsId = recVo.dsId
        mode = recVo.mode
        startTime = recVo.startTime
        stopTime = recVo.stopTime
        status = recVo.status
        isG726LE = recVo.blG726LE
        width = recVo.imgWidth
        height = recVo.imgHeight
    }

    /**
     * True only when the raw status number equals the ordinal of LOCKED, so it depends on the enum
     * order matching the server's codes.
     */
    val isLocked: Boolean
        get() = status == RecDefine.RecStatus.LOCKED.ordinal
    override val itemId: Int
        get() = id
    override var isSelected: Boolean = false
    final override var viewType: Swipeable.ViewType = Swipeable.ViewType.NORMAL
    override var headerName = ""
    //region properties
    var fileName = ""
    var videoCodec = ""
    var videoType = CamDefine.VideoType.UNKNOWN
    var audioType = CamDefine.AudioType.UNKNOWN
    private var snapshotBase64 = ""
    var cameraId: Int = -1
    var camIdOnRecServer: Int = -1
    var idOnRecServer: Int = -1
    var frameCount: Long = -1L
    var mountId: Int = -1
    var archId: Int = -1
    var dsId: Int = -1
    var mode: Int = -1
    var startTime: Long = -1L
    var stopTime: Long = -1L
    var status: Int = -1
    var width: Int = -1
    var height: Int = -1
    var isG726LE: Boolean = false
    /**
     * Decoded on the first read and then kept, so a later update does not change a bitmap that has
     * already been read.
     */
    open val snapshot: Bitmap? by lazy { SVSUtils.decodeBase64ToBitmap(snapshotBase64) }
    //endregion

    val startDate: Date
        get() = Date(startTime * 1000)
    val stopDate: Date
        get() = Date(stopTime * 1000)

    /**
     * Scales the difference in seconds to milliseconds: a start of 100 and a stop of 160 give
     * 60000.
     */
    val duration: Long
        get() = (stopTime - startTime) * 1000
    @Deprecated("Don't use sec", ReplaceWith("getDuration() in ms"))
    val durationSec: Long
        get() = stopTime - startTime

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RecModel

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id
    }

    companion object {
        /**
         * Shared by all header rows, and the postfix decrement hands out 0 first, then -1, -2 and
         * so on.
         */
        private var sectionId = 0
    }

    // Header rows take a decreasing id of their own
    constructor() : super(sectionId--) {
        viewType = Swipeable.ViewType.HEADER
    }
}
