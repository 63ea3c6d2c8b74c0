/*
 * Holds the state of one row in a camera list: either a camera filled from a server camera value
 * object, or a section header with no camera data. update copies the value object's fields only
 * when its id matches this model's id. It first builds the weekly schedule string and then calls
 * updateStreamInfo, which reads that string to pick the recording profile, so the two must run in
 * that order. Snapshot bitmaps live in CamSnapshotManager, keyed by id. Equality and hashing
 * depend only on the id.
 */
package com.zalvono.svslib.core.model

import android.graphics.Bitmap
import android.util.Log
import android.util.Size

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.zalvono.svslib.core.define.CamDefine
import com.zalvono.svslib.core.manager.CamSnapshotManager
import com.zalvono.svslib.core.util.SVSPkgVersionUtils
import com.zalvono.svslib.core.vos.cam.SVSCamListVo
import com.zalvono.svslib.core.vos.cam.SVSCamListVo.SVSCamsVo.SVSCamVo

abstract class AbsCamModel : BaseModel, Swipeable {

    lateinit var name: String
    /**
     * The lateinit fields are only assigned in update and updateStreamInfo, so reading them on a
     * header item throws UninitializedPropertyAccessException.
     */
    lateinit var status: CamDefine.CamStatus
    lateinit var recordFps: String
    lateinit var recStatus: CamDefine.CamRecStatus
    lateinit var liveResolution: String
    lateinit var recordResolution: String
    var enableMulticastMobile = false
    var isLiveCam = false
    var isUserDefined = false
    lateinit var audioType: CamDefine.AudioType
    var isG726LE = false
    var isStartTwoWayAudio = false

    lateinit var streamInfo: Array<SVSCamVo.StreamInfoVo>

    override var viewType: Swipeable.ViewType = Swipeable.ViewType.NORMAL

    override var headerName: String = ""
    var rotatedBySpace: String = ""
    var isRotatedBySpace = false
    var rotatedByDate = -1
    var isRotatedByDate = false
    var deviceModel: String = ""

    var vendor: String = ""
    /**
     * Starts as the id given to BaseModel at construction, and update later overwrites it with the
     * value object's id.
     */
    var camIdOnHost = id
    var camIdOnRecServer = -1
    var ownerDsId = -1
    var statusFlags = -1
    var privilege = -1
    var wiperCap = false
    var ledCap = false
    var doNum = -1
    var doorLock = -1

    var isChecked = true
    lateinit var host: String
    lateinit var videoCodec: String
    lateinit var liveProfileType: CamDefine.CamProfile
    lateinit var liveFps: String
    lateinit var scheduleString: String
    protected var snapshotTarget: SimpleTarget<Bitmap>? = null

    /**
     * Passing camVo.id to super makes the id check in update succeed on this first call.
     */
    constructor(camVo: SVSCamListVo.SVSCamsVo.SVSCamVo) : super(camVo.id) {
        update(camVo)
    }

    // header items take decreasing ids from the section counter
    constructor() : super(sectionId--) {
        viewType = Swipeable.ViewType.HEADER
    }

    val isAllowToPlay: Boolean
        get() = status === CamDefine.CamStatus.NORMAL

    fun update(camVo: SVSCamVo) {
        // A value object for a different camera is ignored, and every field keeps its previous
        // value.
        if (camVo.id == id) {
            status = camVo.status
            videoCodec = camVo.additional?.video?.videoCodec ?: ""
            audioType = CamDefine.AudioType.Companion.get(camVo.audioType)
            isG726LE = camVo.blG726LE
            name = camVo.name
            host = camVo.host
            recStatus = camVo.recStatus
            camIdOnHost = camVo.id
            camIdOnRecServer = camVo.camIdOnRecServer
            ownerDsId = camVo.ownerDsId
            statusFlags = camVo.status_flags
            privilege = camVo.privilege
            wiperCap = camVo.wiperCap
            ledCap = camVo.ledCap
            doNum = camVo.DONum
            doorLock = camVo.door_lock
            enableMulticastMobile = camVo.enableMulticastMobile
            vendor = camVo.vendor
            // The vendor string alone decides these two flags, so a vendor that is neither string
            // leaves both false.
            isLiveCam = vendor == "Synology"
            isUserDefined = vendor == "User"
            isRotatedBySpace = camVo.is_rotated_by_space
            isRotatedByDate = camVo.is_rotated_by_date
            rotatedByDate = camVo.rotation_by_date
            rotatedBySpace = camVo.rotation_by_space
            deviceModel = camVo.additional?.device?.model ?: ""
            val schedule = camVo.additional?.schedule
            // The schedule entries are joined Monday through Sunday with no separator. When there
            // is no schedule the result is an empty string.
            val tempScheduleString = StringBuilder()
            if (schedule != null) {
                for (day in schedule.mon) {
                    tempScheduleString.append(day)
                }
                for (day in schedule.tue) {
                    tempScheduleString.append(day)
                }
                for (day in schedule.wed) {
                    tempScheduleString.append(day)
                }
                for (day in schedule.thu) {
                    tempScheduleString.append(day)
                }
                for (day in schedule.fri) {
                    tempScheduleString.append(day)
                }
                for (day in schedule.sat) {
                    tempScheduleString.append(day)
                }
                for (day in schedule.sun) {
                    tempScheduleString.append(day)
                }
            }
            scheduleString = tempScheduleString.toString()

            // Must come after scheduleString is set, because updateStreamInfo reads it.
            updateStreamInfo(camVo)
        }
    }

    /**
     * For example, "1280x720" gives Size(1280, 720). A string that does not split into exactly two
     * parts, or whose parts are not integers, gives Size(0, 0); the second case also writes a log
     * line.
     */
    fun getResolution(isLive: Boolean): Size {
        val resolutions = getResolutionArray(isLive)

        // sanity check
        if (resolutions.size == 2) {
            try {
                val width = resolutions[0].toInt()
                val height = resolutions[1].toInt()
                return Size(width, height)
            } catch (e: Exception) {
                Log.e("AbsCamModel", "Failed to parse resolution [" + resolutions[0] + " , " + resolutions[1] + "]")
            }
        }
        return Size(0, 0)
    }

    private fun getResolutionArray(isLive: Boolean): Array<String> {
        val resolution = if (isLive) liveResolution else recordResolution
        // dropLastWhile removes trailing empty parts, so "1280x720x" still gives two parts,
        // ["1280", "720"].
        return resolution.split("x".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    fun updateStreamInfo(camVo: SVSCamVo) {
        streamInfo = camVo.stmInfo

        val streamInfoVo = camVo.getMultipleStreamInfo(CamDefine.ProfileSettingType.LIVE_MOBILE)
        // Falls back from the mobile live stream profile to the additional video info, then to an
        // empty string. A missing fps becomes "0".
        liveResolution = streamInfoVo?.resolution ?: camVo.additional?.video?.liveResolution ?: ""
        liveFps = Integer.toString(if (streamInfoVo == null) camVo.additional?.video?.liveFps ?: 0 else streamInfoVo.fps)
        // a schedule made only of '2' entries uses the motion-detection recording profile
        val isMotionDetectSchedule = scheduleString.isNotEmpty() && scheduleString.all { it == '2' }
        val profileSettingType = if (isMotionDetectSchedule) CamDefine.ProfileSettingType.SCHE_MD else CamDefine.ProfileSettingType.SCHE_CONT
        val recordStreamInfoVo = camVo.getMultipleStreamInfo(profileSettingType)
        recordResolution = recordStreamInfoVo?.resolution ?: camVo.additional?.video?.recResolution ?: ""
        recordFps = Integer.toString(if (recordStreamInfoVo == null) camVo.additional?.video?.recFps ?: 0 else recordStreamInfoVo.fps)
        val profile = camVo.getProfileType(CamDefine.ProfileSettingType.LIVE_MOBILE)
        liveProfileType = CamDefine.CamProfile.Companion.get(profile)
    }

    fun hasPrivilege(priv: CamDefine.CamPrivilege): Boolean {
        // Tests the privilege bit mask. The default of -1 has every bit set, so it passes any
        // privilege whose value is non-zero.
        return privilege and priv.value != 0
    }

    val isRecording: Boolean
        get() = status === CamDefine.CamStatus.NORMAL && recStatus !== CamDefine.CamRecStatus.NONE
    /**
     * When isSlaveRecLogSyncRemoved is true, playback speed is always supported. Otherwise it is
     * supported for every codec except MJPEG.
     */
    val isSupportPlaySpeed: Boolean
        get() {
            val isRemoved = SVSPkgVersionUtils.isSlaveRecLogSyncRemoved
            return if (isRemoved) true else videoCodec != CamDefine.VideoType.MJPEG.value
        }

    fun getStreamInfo(profileType: Int): SVSCamVo.StreamInfoVo {
        // profileType is used directly as an array index, so a value outside streamInfo's bounds
        // throws.
        return streamInfo[profileType]
    }

    /**
     * Subclasses fetch the snapshot. The listener receives the camera id and a bitmap, which may
     * be null.
     */
    abstract fun querySnapshot(listener: ((@ParameterName(name = "camId") Int, @ParameterName(name = "snapshot") Bitmap?) -> Unit)? = null)
    val blurredSnapshot: Bitmap?
        get() = CamSnapshotManager.getBlurredSnapshot(id)

    fun setSnapshot(bitmap: Bitmap) {
        CamSnapshotManager.setSnapshot(id, bitmap)
    }

    val snapshot: Bitmap?
        get() = CamSnapshotManager.getSnapshot(id)

    fun releaseSnapshot() {
        CamSnapshotManager.releaseSnapshot(id)
        // The property is copied to a local so the null check can smart-cast a mutable property.
        val target = snapshotTarget
        if (target != null) {
            Glide.clear(target)
            snapshotTarget = null
        }
    }

    override val itemId: Int
        get() = id

    override var isSelected = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means two different subclasses with the same id are never equal.
        if (javaClass != other?.javaClass) return false
        other as AbsCamModel
        return id == other.id
    }

    override fun hashCode(): Int {
        // Returns the id, which keeps hashing consistent with equals.
        return id
    }

    companion object {
        /**
         * Shared by all instances and never reset. Header ids count down from zero: the first
         * header gets 0, the next -1, and so on.
         */
        private var sectionId = 0
    }
}
