/*
 * Models a recordings-list response for Gson: the BasicVo subclass wraps one SVSRecsVo page, which
 * holds the events array with offset, total and timestamp, and each event is an SVSRecVo. Every
 * nullable JSON string or array is kept in a private backing property bound by @SerializedName. A
 * public getter returns an empty string or empty array in its place, so callers read non-null
 * values without checking.
 */
package com.zalvono.svslib.core.vos.rec

import com.google.gson.annotations.SerializedName
import com.zalvono.svslib.core.vos.BasicVo

class SVSRecListVo(
    val data: SVSRecsVo
) : BasicVo() {
    /**
     * One page of events, with offset and total kept as received and not checked against
     * events.size. Gson fills fields by reflection and skips a constructor that has no no-arg
     * form, so the arrayOf() default does not apply to a missing key; the events getter supplies
     * the empty array instead.
     */
    inner class SVSRecsVo(
        @SerializedName("events")
        private val _events: Array<SVSRecVo>? = arrayOf(),
        val offset: Int,
        @SerializedName("timestamp")
        private val _timestamp: String?,
        val total: Int
    ) {
        val events: Array<SVSRecVo>
            get() = _events ?: arrayOf()

        /**
         * An absent or null timestamp reads as an empty string, so callers cannot tell it apart
         * from a blank value.
         */
        val timestamp: String
            get() = _timestamp ?: ""

        /**
         * One recording event. Numeric and boolean fields map directly with no fallback, so a
         * missing key leaves them at 0, 0.0 or false; only the string fields get null-safe
         * getters.
         */
        inner class SVSRecVo(
            val archId: Int,
            val archived: Boolean,
            @SerializedName("archived_folder")
            private val _archivedFolder: String?,
            @SerializedName("audioCodec")
            private val _audioCodec: String?,
            @SerializedName("audio_format")
            private val _audioFormat: String?,
            val blG726LE: Boolean,
            val blSetPrefix: Boolean,
            val camIdOnRecServer: Int,
            val cameraId: Int,
            @SerializedName("camera_name")
            private val _cameraName: String?,
            val cause: Int,
            val closing: Boolean,
            @SerializedName("comment")
            private val _comment: String?,
            val customLabel: Int,
            val defaultLabel: Int,
            val deleted: Boolean,
            val dsId: Int,
            val eventId: Int,
            val eventSize: Double,
            @SerializedName("event_size_bytes")
            val eventSizeBytes: Long,
            @SerializedName("filePrefix")
            private val _filePrefix: String?,
            @SerializedName("folder")
            private val _folder: String?,
            @SerializedName("for_rotation_only")
            val rotationOnly: Boolean,
            val frameCount: Long,
            @SerializedName("id")
            private val _id: String?,
            val idOnRecServer: Int,
            val imgHeight: Int,
            val imgWidth: Int,
            @SerializedName("is_complete")
            val isComplete: Boolean,
            val markAsDel: Boolean,
            val mode: Int,
            val mountId: Int,
            val mountSrcDsId: Int,
            @SerializedName("mount_type")
            val mountType: Int,
            val mute: Boolean,
            @SerializedName("name")
            private val _name: String?,
            @SerializedName("path")
            private val _path: String?,
            val reason: Int,
            @SerializedName("recordId")
            private val _recordId: String?,
            val recording: Boolean,
            val resoH: Int,
            val resoW: Int,
            @SerializedName("snapshot_medium")
            private val _snapshotBase64: String?,
            val startTime: Long,
            val status: Int,
            @SerializedName("status_flags")
            val statusFlags: Int,
            val stopTime: Long,
            @SerializedName("update_time")
            val updateTime: Int,
            @SerializedName("videoCodec")
            private val _videoCodec: String?,
            @SerializedName("video_type")
            val videoType: Int,
            val volume: Int
        ) {
            // Each getter from here down keeps one rule: null from JSON becomes an empty string,
            // and any other value passes through unchanged.
            val archivedFolder: String
                get() = _archivedFolder ?: ""

            val audioCodec: String
                get() = _audioCodec ?: ""

            val audioFormat: String
                get() = _audioFormat ?: ""

            val cameraName: String
                get() = _cameraName ?: ""

            val comment: String
                get() = _comment ?: ""

            val filePrefix: String
                get() = _filePrefix ?: ""

            val folder: String
                get() = _folder ?: ""

            val id: String
                get() = _id ?: ""

            val name: String
                get() = _name ?: ""

            val path: String
                get() = _path ?: ""

            val recordId: String
                get() = _recordId ?: ""

            // Returns the snapshot_medium value as received, without decoding it here; an absent
            // one yields an empty string.
            val snapshotBase64: String
                get() = _snapshotBase64 ?: ""

            val videoCodec: String
                get() = _videoCodec ?: ""
        }
    }
}
