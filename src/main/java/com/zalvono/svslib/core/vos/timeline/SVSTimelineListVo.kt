/*
 * Models a timeline response for Gson as nested arrays. SVSTimelineListVo holds an optional
 * SVSTimelineVo, whose cameras is an array of arrays of SVSTimelineDataListVo, and each of those
 * carries its events as SVSTimelineDataVo. The two older timeline models reuse the per-camera
 * class. Nullable JSON values sit in private fields, and getters turn null into empty arrays or
 * strings.
 */
package com.zalvono.svslib.core.vos.timeline

import com.google.gson.annotations.SerializedName
import com.zalvono.svslib.core.vos.BasicVo

class SVSTimelineListVo(
    var data : SVSTimelineVo?
) : BasicVo() {
    /**
     * Gson does not run this constructor, so its arrayOf() default is skipped and a missing
     * cameras key can leave the field null despite its type.
     */
    inner class SVSTimelineVo(
        val cameras: Array<Array<SVSTimelineDataListVo>> = arrayOf()
    ) {
        inner class SVSTimelineDataListVo(
            val archId: Int,
            val blSetPrefix: Boolean,
            val blG726LE: Boolean,
            @SerializedName("camera_id")
            val cameraId: Int,
            val dsId: Int,
            @SerializedName("event")
            private val _event: Array<SVSTimelineDataVo>? = arrayOf(),
            @SerializedName("event_map")
            private val event_map: Array<IntArray>? = arrayOf(),
            @SerializedName("filePrefix")
            private val _filePrefix: String?,
            val mountId: Int,
            val mute: Boolean,
            val total: Int,
            val volume: Int
        ) {
            val event: Array<SVSTimelineDataVo>
                get() = _event ?: arrayOf()

            /**
             * The event_map rows are returned as received, with no check of each IntArray's
             * length; a null map reads as empty.
             */
            val eventMap: Array<IntArray>
                get() = event_map ?: arrayOf()

            val filePrefix: String
                get() = _filePrefix ?: ""

            /**
             * name is the only string here left nullable with no fallback getter, so callers must
             * handle null themselves.
             */
            inner class SVSTimelineDataVo(
                val id: Int,
                val archived: Boolean,
                @SerializedName("audio_format")
                private val _audio_format: String?,
                @SerializedName("event_size")
                val eventSize: Double,
                val record_type: Int,
                @SerializedName("id_on_RecServer")
                val idOnRecServer: Int,
                val name: String?,
                @SerializedName("img_width")
                val imgWidth: Int,
                @SerializedName("img_height")
                val imgHeight: Int,
                @SerializedName("frame_count")
                val frameCount: Int,
                @SerializedName("video_type")
                val videoType: Int,
                @SerializedName("is_recording")
                val isRecording: Boolean,

                private val start: Long = -1,
                @SerializedName("startTime")
                private val _startTime: Long = -1,
                private val stop: Long = -1,
                @SerializedName("stopTime")
                private val _stopTime: Long = -1
            ) {
                val audioFormat: String
                    get() = _audio_format ?: ""

                // Falls back to start/stop when startTime/stopTime are unset.
                val startTime: Long
                    get() = (if (_startTime <= 0) start else _startTime)

                /**
                 * Uses the same rule as startTime. With stopTime 0 and stop 500, the result is
                 * 500; with stopTime 900, it is 900. If both are unset, stop's own value is
                 * returned, which can be 0 or -1.
                 */
                val stopTime: Long
                    get() = (if (_stopTime <= 0) stop else _stopTime)
            }
        }
    }
}
