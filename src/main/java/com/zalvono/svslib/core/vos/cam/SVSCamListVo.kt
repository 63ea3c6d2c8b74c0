/*
 * Describes one camera-list result as Gson-mapped value objects: SVSCamListVo wraps SVSCamsVo,
 * which holds an array of SVSCamVo, and each camera nests stream, video-capability, app and
 * additional-detail objects. Most text and array fields are stored in private nullable properties
 * named by @SerializedName and read through public non-null getters that turn a missing value into
 * an empty string or empty array. merge concatenates the cameras of two results. Profile lookups
 * split the comma-separated profileSettingList, parse the entry at a ProfileSettingType ordinal,
 * and use that number to pick a CamProfile or an entry of stmInfo.
 */
package com.zalvono.svslib.core.vos.cam

import com.google.gson.annotations.SerializedName
import com.zalvono.svslib.core.define.CamDefine
import com.zalvono.svslib.core.util.SVSPkgVersionUtils
import com.zalvono.svslib.core.vos.BasicVo

/**
 * Root of one camera-list result; all camera data sits under data, and merge is the only way this
 * class changes it.
 */
class SVSCamListVo(
    val data: SVSCamsVo
) : BasicVo() {
    /**
     * Appends vo's cameras after this result's own, keeping both orders, and leaves vo's array
     * untouched. Nothing is de-duplicated even though SVSCamVo equality is by id, so merging the
     * same result twice lists every camera twice. A null array on either side reads as empty
     * through the cameras getter.
     */
    fun merge(vo: SVSCamListVo) {
        // On a var Array property, += expands to cameras = cameras + vo.data.cameras, so the
        // setter stores a freshly built array in _cameras; a caller still holding the old array
        // does not see the added cameras.
        data.cameras += vo.data.cameras
    }

    /**
     * Inner class, so each instance belongs to an enclosing SVSCamListVo. keyTotalCnt, keyUsedCnt
     * and total are kept as delivered and are never checked against the size of the cameras array,
     * which merge can grow.
     */
    inner class SVSCamsVo(
        @SerializedName("cameras")
        var _cameras: Array<SVSCamVo>? = emptyArray(),
        val keyTotalCnt: Int,
        val keyUsedCnt: Int,
        @SerializedName("timestamp")
        private val _timestamp: String?,
        val total: Int
    ) {
        /**
         * Reads as an empty string when the field is absent or null.
         */
        val timestamp: String
            get() = _timestamp ?: ""
        /**
         * Never returns null: a null _cameras reads as a new empty array, and the setter writes
         * straight to the public _cameras that backs it.
         */
        var cameras: Array<SVSCamVo>
            get() = _cameras ?: arrayOf()
            set(value) {
                _cameras = value
            }


        /**
         * One camera entry. Its raw fields are private and nullable; the getters below are how
         * other code reads them, and profile lookups combine profileSettingList with stmInfo.
         */
        inner class SVSCamVo(
            val ADCap: Int,
            val ADDetSrc: Int,

            val additional: SVSCamAdditionalVo?,
            @SerializedName("AppList")
            private val _AppList: Array<AppVo>? = emptyArray(),
            val DINum: Int,
            val DONum: Int,
            val MDCap: Int,
            val MDDetSrc: Int,
            @SerializedName("MDModeList")
            private val _MDModeList: Array<Int?>? = emptyArray(),
            val PDCap: Int,
            val PDDepend: Int,
            val PDDetSrc: Int,
            val TDCap: Int,
            val TDDetSrc: Int,
            val advLiveMinDuration: Int,
            val advLiveProfile: Int,
            val advLiveTrigAuto: Boolean,
            @SerializedName("advLiveTrigEvt")
            private val _advLiveTrigEvt: String?,
            val advLiveTrigSingle: Boolean,
            val analyticsType: Int,
            val application: Boolean,
            val audioCap: Boolean,
            val audioOut: Boolean,
            val audioType: Int,
            val autoFocus: Boolean,
            val autoPan: Int,
            val autoPanInitPos: Int,
            val autoPanPreSleepTime: Int,
            val auto_restart_interval: Int,
            val blAudioDisableRec: Boolean,
            val blAudioPriv: Boolean,
            val blDisableRec: Boolean,
            val blEnableExtDI: Boolean,
            val blEnableLiveBuffering: Boolean,
            val blG726LE: Boolean,
            val blLiveviewPriv: Boolean,
            val blPresetSpeed: Boolean,
            val blPtzShowIcon: Boolean,
            val blReceivePocZero: Boolean,
            val blThirdStream: Boolean,
            val calling_notify_ado_src_id: Int,
            val calling_notify_duration: Int,
            @SerializedName("camFov")
            private val _camFov: String?,
            val camIdOnRecServer: Int,
            val camLiveMode: Int,
            val camMobileLiveMode: Int,
            val camMountType: Int,
            @SerializedName("camPath")
            private val _camPath: String?,
            @SerializedName("camRecShare")
            private val _camRecShare: String?,
            val camRecShareMountType: Int,
            @SerializedName("camRecSharePath")
            private val _camRecSharePath: String?,
            val camRecStorageStatus: Int,
            @SerializedName("camRecVolume")
            private val _camRecVolume: String?,
            val camRotOption: Int,
            val camStatus: Int,
            @SerializedName("camVideoType")
            private val _camVideoType: String?,
            @SerializedName("channel_id")
            private val _channel_id: String?,
            val daybegin: Int,
            val dayend: Int,
            val defLiveProfile: Int,
            val deleted: Boolean,
            val deviceType: Int,
            val doorbellNum: Int,
            val door_lock: Int,
            @SerializedName("dsIp")
            private val _dsIp: String?,
            val dsPort: Int,
            val enableAdvLive: Boolean,
            val enableAutoLiveProfile: Boolean,
            val enableMulticast: Boolean,
            val enableMulticastMobile: Boolean,
            val enablePtzControl: Boolean,
            val enable_calling_notify: Boolean,
            val enabled: Boolean,
            val exposure_control: Int,
            val exposure_mode: Int,
            val extDIDev: Int,
            val extDIPorts: Int,
            @SerializedName("firmware")
            private val _firmware: String?,
            @SerializedName("fisheyeDispMode")
            private val _fisheyeDispMode: String?,
            @SerializedName("folder")
            private val _folder: String?,
            val forceEnableMulticast: Boolean,
            val forceMjpeg: Boolean,
            val fps: Int,
            val hasCamParam: Boolean,
            val hasEdgeStg: Boolean,
            @SerializedName("host")
            private val _host: String?,
            val id: Int,
            val isStatusUnrecognized: Boolean,
            val is_rotated_by_date: Boolean,
            val is_rotated_by_space: Boolean,
            @SerializedName("last_restart_time")
            private val _last_restart_time: String?,
            @SerializedName("last_sync_time")
            private val _last_sync_time: String?,
            val ledCap: Boolean,
            val liveBufferingSec: Int,
            @SerializedName("model")
            private val _model: String?,
            val multiDI: Boolean,
            val multicastAudioPort: Int,
            val multicastAudioPortMobile: Int,
            @SerializedName("multicastGrpAddr")
            private val _multicastGrpAddr: String?,
            @SerializedName("multicastGrpAddrMobile")
            private val _multicastGrpAddrMobile: String?,
            val multicastVideoPort: Int,
            val multicastVideoPortMobile: Int,
            val mute: Boolean,
            @SerializedName("name")
            private val _name: String?,
            val objTrack: Boolean,
            val osd_format: Int,
            val osd_position: Int,
            val osd_status: Boolean,
            val ownerDsId: Int,
            val pairedSpeakerEnabled: Boolean,
            val pairedSpeakerId: Int,
            val param_chklist: Int,
            val period_sync_time_hour: Int,
            val port: Int,
            val presetNum: Int,
            @SerializedName("privilege")
            val _privilege: Int? = null,
            @SerializedName("profileSettingList")
            private val _profileSettingList: String?,
            val ptSpeed: Int,
            val ptzCap: Int,
            val ptzContinuous: Int,
            val ptzDirection: Int,
            val ptzHomeType: Int,
            val ptzSpeedConfig: Int,
            val ptzSpeedKeepOrigin: Boolean,
            @SerializedName("quality")
            private val _quality: String?,
            val recBitrateCtrl: Int,
            val recCbrBitrate: Int,
            @SerializedName("recStatus")
            private val recStatusValue: Int,
            @SerializedName("relayPortList")
            private val _relayPortList: Array<Int?>? = emptyArray(),
            val resolution: String?,
            val restart_day: Int,
            val rotation_by_date: Int,
            @SerializedName("rotation_by_space")
            private val _rotation_by_space: String?,
            val rotation_option: Int,
            val rtspPathTimeout: Int,
            val setDICap: Boolean,
            val setDOCap: Boolean,
            val singleStream: Boolean,
            @SerializedName("snapshot_path")
            private val _snapshot_path: String?,
            val speedDryCap: Boolean,
            @SerializedName("status")
            private val statusValue: Int,
            val status_flags: Int,
            val stmFisheyeType: Int,
            @SerializedName("stm_info")
            private val _stmInfo: Array<StreamInfoVo>? = emptyArray(),
            @SerializedName("time_server")
            private val _time_server: String?,
            val tvStandard: Int,
            val type: Int,
            @SerializedName("uiStmNoList")
            private val _uiStmNoList: String?,
            val update_time: Int,
            @SerializedName("vendor")
            private val _vendor: String?,
            @SerializedName("videoCapList")
            private val _videoCapList: Array<VideoCapVo>? = emptyArray(),
            @SerializedName("videoMode")
            private val _videoMode: String?,
            val video_flip: Boolean,
            val video_mirror: Boolean,
            val video_rotation: Int,
            val volume: Int,
            @SerializedName("volume_space")
            private val _volume_space: String?,
            val wiperCap: Boolean,
            val zoomSpeed: Int
        ) {

            // Each string getter from here on is computed on every read and maps a null or absent
            // value to "", so a caller cannot tell a missing field from an empty one.
            val advLiveTrigEvt: String
                get() = _advLiveTrigEvt ?: ""
            val camFov: String
                get() = _camFov ?: ""
            val camPath: String
                get() = _camPath ?: ""
            val camRecShare: String
                get() = _camRecShare ?: ""

            val camRecSharePath: String
                get() = _camRecSharePath ?: ""

            val camRecVolume: String
                get() = _camRecVolume ?: ""

            val camVideoType: String
                get() = _camVideoType ?: ""

            val channel_id: String
                get() = _channel_id ?: ""

            val dsIp: String
                get() = _dsIp ?: ""
            val firmware: String
                get() = _firmware ?: ""
            val fisheyeDispMode: String
                get() = _fisheyeDispMode ?: ""
            val folder: String
                get() = _folder ?: ""

            val host: String
                get() = _host ?: ""

            val last_restart_time: String
                get() = _last_restart_time ?: ""

            val last_sync_time: String
                get() = _last_sync_time ?: ""
            val model: String
                get() = _model ?: ""

            val multicastGrpAddr: String
                get() = _multicastGrpAddr ?: ""
            val multicastGrpAddrMobile: String
                get() = _multicastGrpAddrMobile ?: ""

            val name: String
                get() = _name ?: ""

            // Unlike the other getters, the fallback here is 0xFF (255), not 0. _privilege is
            // itself public, so a caller needing to know whether the value was absent can read it
            // directly.
            val privilege: Int
                get() = _privilege ?: 0xFF
            val profileSettingList: String
                get() = _profileSettingList ?: ""

            val quality: String
                get() = _quality ?: ""
            val rotation_by_space: String
                get() = _rotation_by_space ?: ""

            val snapshot_path: String
                get() = _snapshot_path ?: ""

            // Read by position in getMultipleStreamInfo, where the position is a profile number
            // parsed from profileSettingList.
            val stmInfo: Array<StreamInfoVo>
                get() = _stmInfo ?: emptyArray()

            val time_server: String
                get() = _time_server ?: ""

            val uiStmNoList: String
                get() = _uiStmNoList ?: ""

            val vendor: String
                get() = _vendor ?: ""

            val videoMode: String
                get() = _videoMode ?: ""

            val volume_space: String
                get() = _volume_space ?: ""


            // The array getters return an empty array in place of null. MDModeList and
            // relayPortList are Array<Int?>, so their elements may still be null.
            val appList: Array<AppVo>
                get() = _AppList ?: emptyArray()

            val MDModeList: Array<Int?>
                get() = _MDModeList ?: emptyArray()

            val relayPortList: Array<Int?>
                get() = _relayPortList ?: emptyArray()

            val videoCapList: Array<VideoCapVo>
                get() = _videoCapList ?: emptyArray()

            // Derived on every read by passing the raw recStatus number to
            // CamDefine.CamRecStatus.get; status below works the same way with
            // CamDefine.CamStatus.get.
            val recStatus: CamDefine.CamRecStatus
                get() = CamDefine.CamRecStatus.get(recStatusValue)

            val status: CamDefine.CamStatus
                get() = CamDefine.CamStatus.get(statusValue)

            // Gives the CamProfile chosen for the LIVE_MOBILE setting. Unlike getProfileType it
            // does not check SVSPkgVersionUtils.isSupportMultipleStream, and it indexes the list
            // with no length check.
            val mobileProfileType: CamDefine.CamProfile
                get() {
                    // dropLastWhile removes trailing empty entries: "1,2,," becomes ["1","2"], and
                    // "" splits to [""], which becomes an empty list.
                    val profileList = profileSettingList.split(",").dropLastWhile { it.isEmpty() }
                    return if (profileList.isNotEmpty()) {
                        // After the trim the last element is non-empty, so take(indexOfLast + 1)
                        // keeps the whole list. The entry at LIVE_MOBILE's ordinal is parsed and
                        // used as an index into CamProfile.values(). The list must reach that
                        // position and hold an integer within the enum's range; otherwise indexing
                        // or toInt throws.
                        CamDefine.CamProfile.values()[profileList.take(profileList.indexOfLast { it.isNotEmpty() } + 1)[CamDefine.ProfileSettingType.LIVE_MOBILE.ordinal].toInt()]
                    } else {
                        // An empty list gives profile 0, as getProfileType does.
                        CamDefine.CamProfile.values()[0]
                    }
                }

            // Returns the profile number stored for settingType, or 0 when multiple streams are
            // not supported or the list is too short. getMultipleStreamInfo turns that number into
            // an entry of stmInfo.
            fun getProfileType(settingType: CamDefine.ProfileSettingType): Int {
                // When multiple streams are unsupported the answer is 0 whatever
                // profileSettingList holds.
                if (!SVSPkgVersionUtils.isSupportMultipleStream) {
                    return 0
                }
                // Splitting on the regex "," gives the same pieces as a plain split. Empty inner
                // entries stay in place, so "1,,2" yields "" at the second position, and asking
                // for that position makes toInt throw NumberFormatException.
                val profileList = profileSettingList.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                val profileTypeList = if (profileList.isNotEmpty()) {
                    // Trailing empties are already gone, so this keeps every element; the branch
                    // exists only to produce an empty list when nothing remains.
                    profileList.take(profileList.indexOfLast { it.isNotEmpty() } + 1)
                } else {
                    emptyList()
                }.toTypedArray()
                // Length guard: for "2,1", an ordinal of 1 returns 1, while an ordinal of 2
                // returns 0 because the list has only 2 entries.
                return if (profileTypeList.size > settingType.ordinal) {
                    profileTypeList[settingType.ordinal].toInt()
                } else {
                    0
                }
            }

            // Returns the stmInfo entry at the profile number that getProfileType gives for
            // profileSettingType, or null when multiple streams are unsupported or stmInfo has no
            // entry at that position.
            fun getMultipleStreamInfo(profileSettingType: CamDefine.ProfileSettingType): StreamInfoVo? {
                if (!SVSPkgVersionUtils.isSupportMultipleStream) {
                    return null
                }
                // Because getProfileType returns 0 both when the list is too short and when it
                // actually stores 0, both cases pick stmInfo[0] if it exists.
                val profileType = getProfileType(profileSettingType)
                // For example, a profile number of 2 with three stream entries returns stmInfo[2];
                // with two entries it returns null.
                return if (stmInfo.size > profileType) {
                    stmInfo[profileType]
                } else {
                    null
                }
            }

            // Two cameras are equal when their ids match, whatever their other fields hold, so
            // collections treat an updated copy of a camera as the same camera.
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Comparing runtime classes means only SVSCamVo instances can match; the enclosing
                // SVSCamsVo instance is not compared.
                if (javaClass != other?.javaClass) return false

                other as SVSCamVo

                if (id != other.id) return false

                return true
            }

            // Returns id, matching equals, so hash-based sets and maps keep one entry per camera
            // id.
            override fun hashCode(): Int {
                return id
            }


            // One stream entry of the camera. getMultipleStreamInfo selects entries by their
            // position in stmInfo, not by their stmNo value.
            inner class StreamInfoVo(
                @SerializedName("camPath")
                private val _camPath: String?,
                val fps: Int,
                @SerializedName("quality")
                private val _quality: String?,
                @SerializedName("resolution")
                private val _resolution: String?,
                val stmNo: Int,
                val type: Int
            ) {
                /**
                 * These three getters read as "" when the value is absent; fps, stmNo and type
                 * have no such fallback.
                 */
                val camPath: String
                    get() = _camPath ?: ""
                val quality: String
                    get() = _quality ?: ""
                val resolution: String
                    get() = _resolution ?: ""
            }

            // One video-capability entry; each getter returns an empty array or empty string in
            // place of null.
            inner class VideoCapVo(
                @SerializedName("stList")
                private val _stList: Array<String>? = emptyArray(),
                @SerializedName("vt")
                private val _vt: String?
            ) {
                val stList: Array<String>
                    get() = _stList ?: emptyArray()
                val vt: String
                    get() = _vt ?: ""
            }


            // One application entry of the camera. Every text field is read through a getter that
            // returns "" when the value is absent, and asEvent, idx and triggerMotion are plain
            // values with no fallback.
            inner class AppVo(
                @SerializedName("application")
                private val _application: String?,
                val asEvent: Boolean,
                @SerializedName("configuration_page")
                private val _configuration_page: String?,
                @SerializedName("data_det_area_name")
                private val _data_det_area_name: String?,
                @SerializedName("firmware_version")
                private val _firmware_version: String?,
                val idx: Int,
                @SerializedName("installed")
                private val _installed: String?,
                @SerializedName("live_view_edit")
                private val _live_view_edit: String?,
                @SerializedName("name")
                private val _name: String?,
                @SerializedName("topic_path")
                private val _topic_path: String?,
                val triggerMotion: Boolean,
                @SerializedName("vendor")
                private val _vendor: String?,
                @SerializedName("version")
                private val _version: String?
            ) {
                /**
                 * Like the camera-level getters, each of these is computed on every read and
                 * cannot tell an absent value from an empty one.
                 */
                val application: String
                    get() = _application ?: ""

                val configuration_page: String
                    get() = _configuration_page ?: ""

                val data_det_area_name: String
                    get() = _data_det_area_name ?: ""

                val firmware_version: String
                    get() = _firmware_version ?: ""

                val installed: String
                    get() = _installed ?: ""

                val live_view_edit: String
                    get() = _live_view_edit ?: ""

                val name: String
                    get() = _name ?: ""

                val topic_path: String
                    get() = _topic_path ?: ""

                val vendor: String
                    get() = _vendor ?: ""

                val version: String
                    get() = _version ?: ""

            }


            // The four parts are nullable with no fallback getter, so callers must check advanced,
            // device, schedule and video for null before use.
            inner class SVSCamAdditionalVo(
                val advanced: AdvancedVo?,
                val device: DeviceVo?,
                val schedule: SchedVo?,
                val video: VideoVo?
            ) {
                /**
                 * Holds three plain integers with no nullable backing fields and no getters.
                 */
                inner class AdvancedVo(
                    val liveSource: Int,
                    val mdSource: Int,
                    val rotationLimitReachedAction: Int
                )

                /**
                 * Device details; the three text getters return "" when the value is absent, and
                 * httpPort is read as delivered.
                 */
                inner class DeviceVo(
                    @SerializedName("channel")
                    private val _channel: String?,
                    val httpPort: Int,
                    @SerializedName("model")
                    private val _model: String?,
                    @SerializedName("vendor")
                    private val _vendor: String?
                ) {
                    val channel: String
                        get() = _channel ?: ""
                    val model: String
                        get() = _model ?: ""
                    val vendor: String
                        get() = _vendor ?: ""
                }

                /**
                 * Seven per-day arrays, one for each day from mon to sun; each getter returns a
                 * new empty IntArray when its day is absent.
                 */
                inner class SchedVo(
                    @SerializedName("mon")
                    private val _mon: IntArray? = intArrayOf(),
                    @SerializedName("tue")
                    private val _tue: IntArray? = intArrayOf(),
                    @SerializedName("wed")
                    private val _wed: IntArray? = intArrayOf(),
                    @SerializedName("thu")
                    private val _thu: IntArray? = intArrayOf(),
                    @SerializedName("fri")
                    private val _fri: IntArray? = intArrayOf(),
                    @SerializedName("sat")
                    private val _sat: IntArray? = intArrayOf(),
                    @SerializedName("sun")
                    private val _sun: IntArray? = intArrayOf()
                ) {
                    val mon: IntArray
                        get() = _mon ?: intArrayOf()
                    val tue: IntArray
                        get() = _tue ?: intArrayOf()
                    val wed: IntArray
                        get() = _wed ?: intArrayOf()
                    val thu: IntArray
                        get() = _thu ?: intArrayOf()
                    val fri: IntArray
                        get() = _fri ?: intArrayOf()
                    val sat: IntArray
                        get() = _sat ?: intArrayOf()
                    val sun: IntArray
                        get() = _sun ?: intArrayOf()
                }

                /**
                 * Live and recording video settings. The text getters return "" when the value is
                 * absent, while liveFps, recFps, hasAudio and mute are read as delivered.
                 */
                inner class VideoVo(
                    val liveFps: Int,
                    @SerializedName("liveQuality")
                    private val _liveQuality: String?,
                    @SerializedName("liveResolution")
                    private val _liveResolution: String?,
                    val recFps: Int,
                    @SerializedName("recResolution")
                    private val _recResolution: String?,
                    @SerializedName("streamingType")
                    private val _streamingType: String?,
                    @SerializedName("videoCodec")
                    private val _videoCodec: String?,
                    @SerializedName("audioCodec")
                    private val _audioCodec: String?,
                    val hasAudio: Boolean,
                    val mute: Boolean
                ) {
                    val liveQuality: String
                        get() = _liveQuality ?: ""
                    val liveResolution: String
                        get() = _liveResolution ?: ""
                    val recResolution: String
                        get() = _recResolution ?: ""
                    val streamingType: String
                        get() = _streamingType ?: ""
                    val videoCodec: String
                        get() = _videoCodec ?: ""
                    val audioCodec: String
                        get() = _audioCodec ?: ""

                }


            }
        }
    }
}
