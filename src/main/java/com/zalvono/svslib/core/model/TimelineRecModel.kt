/*
 * Holds one recording's timeline entry: its span, whether it is still recording, and video and
 * audio details copied from a data record. The model id doubles as the record id, and status comes
 * from the RecModel in RecDataManager, which that getter may also change. clone copies the dates
 * so a copy can change them apart from the original.
 */
package com.zalvono.svslib.core.model

import com.zalvono.svslib.core.define.CamDefine
import com.zalvono.svslib.core.define.RecDefine
import com.zalvono.svslib.core.manager.RecDataManager
import com.zalvono.svslib.core.vos.timeline.SVSTimelineListVo
import java.util.Date

open class TimelineRecModel : TimelineModel, Cloneable {

    var isRecording: Boolean = false
    var dsId: Int = -1
    var camId: Int = -1

    var videoType: CamDefine.VideoType = CamDefine.VideoType.UNKNOWN
    var audioType: CamDefine.AudioType = CamDefine.AudioType.UNKNOWN
    var frameCount = -1
    var width = -1
    var height = -1

    /**
     * Defaults keep the dates set to the current time for headers built by the no-argument
     * constructor.
     */
    override var startDate: Date = Date()
    override var stopDate: Date = Date()

    override val recId: Int
        get() = this.id
    override val recStartTime: Long
        get() = this.startDate.time
    override val recStopTime: Long
        get() = this.stopDate.time
    override val status: Int
        get() {
            val recModel : RecModel? = RecDataManager.getRecModel(this.id)

            if (recModel != null) {
                // A stored RECORDING status is lowered to RECORDED once this entry no longer
                // reports recording. This writes to the shared RecModel, so later readers see
                // RECORDED too.
                if (recModel.status == RecDefine.RecStatus.RECORDING.ordinal && !this.isRecording)
                    recModel.status = RecDefine.RecStatus.RECORDED.ordinal
                return recModel.status
            }

            // With no RecModel for this id, the entry counts as recorded.
            return RecDefine.RecStatus.RECORDED.ordinal
        }

    var isG726LE = false

    constructor() : super()

    constructor(dsId: Int = -1, camId: Int, timelineDataVo: SVSTimelineListVo.SVSTimelineVo.SVSTimelineDataListVo.SVSTimelineDataVo, isG726LE: Boolean = false) : super(timelineDataVo) {
        this.dsId = dsId
        this.camId = camId
        this.isG726LE = isG726LE
        // Runs update again because this class's field initializers run after the super
        // constructor's update and reset the dates and media fields to their defaults.
        update(timelineDataVo)
    }

    override fun update(timelineDataVo: SVSTimelineListVo.SVSTimelineVo.SVSTimelineDataListVo.SVSTimelineDataVo) {
        startDate = Date(timelineDataVo.startTime * 1000L)
        stopDate = Date(timelineDataVo.stopTime * 1000L)

        isRecording = timelineDataVo.isRecording

        videoType = CamDefine.VideoType.get(timelineDataVo.videoType)
        audioType = CamDefine.AudioType.get(timelineDataVo.audioFormat)
        frameCount = timelineDataVo.frameCount
        width = timelineDataVo.imgWidth
        height = timelineDataVo.imgHeight
    }

    val isMJPEG: Boolean
        get() {
            return videoType == CamDefine.VideoType.MJPEG
        }

    public override fun clone(): TimelineRecModel {
        // super.clone is shallow, so the mutable Date objects are cloned to keep the copy from
        // sharing them.
        return (super.clone() as TimelineRecModel).apply {
            this.startDate = this@TimelineRecModel.startDate.clone() as Date
            this.stopDate = this@TimelineRecModel.stopDate.clone() as Date
        }
    }

    companion object {
        private var sectionId = 0
    }
}
