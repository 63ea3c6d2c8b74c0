/*
 * Keeps one camera's timeline of recording segments and the action spans inside them, and answers
 * range and nearest-item queries over both. update() removes recordings that overlap a refreshed
 * window and crops actions through SVSUtils. It then builds recordings from the VO's event array
 * and actions from its eventMap, tying each action to a recording that does not end at or before
 * the action's start. Both lists are Vectors shared by every caller. While the camera model is
 * missing or UNKNOWN, every accessor and query here yields empty results or null.
 */
package com.zalvono.svslib.core.model

import android.util.Log
import com.zalvono.svslib.core.define.CamDefine
import com.zalvono.svslib.core.define.TAG
import com.zalvono.svslib.core.define.TimelineDefine
import com.zalvono.svslib.core.util.SVSUtils
import com.zalvono.svslib.core.vos.timeline.SVSTimelineListVo
import java.util.Date
import java.util.Vector

/**
 * camId is copied into each TimelineRecModel built by parseRec.
 */
abstract class AbsTimelineCamModel(val camId: Int) : TAG {

    /**
     * Returns a new empty Vector while the status is unknown, so changes made through this
     * property in that state are not kept in the stored list.
     */
    val timelineRecModelList: Vector<TimelineRecModel>
        get() = if (isStatusUnknown()) Vector() else _timelineRecModelList

    val timelineActionModelList: Vector<TimelineActionModel>
        get() = if (isStatusUnknown()) Vector() else _timelineActionModelList

    /**
     * Read again on every status check, so the result follows whatever the subclass currently
     * returns.
     */
    abstract val camModel: AbsCamModel?

    private val _timelineRecModelList = Vector<TimelineRecModel>()
    private val _timelineActionModelList = Vector<TimelineActionModel>()

    fun isStatusUnknown(): Boolean {
        // Reading the abstract property once into a local lets the null check and the status read
        // use the same instance.
        val camModel = camModel
        return camModel == null || camModel.status === CamDefine.CamStatus.UNKNOWN
    }

    /**
     * A model is kept when isOverlap reports that its span meets [start, stop]; each kept model is
     * passed through clone() before it is returned.
     */
    fun getTimelineRecModelList(start: Date, stop: Date): List<TimelineRecModel> {
        return if (isStatusUnknown()) {
            ArrayList()
        } else timelineRecModelList
            .filter { recModel -> recModel.isOverlap(start, stop) }
            .map {
                it.clone()
            }
    }

    fun getTimelineActionModelList(start: Date, stop: Date): List<TimelineActionModel> {
        return if (isStatusUnknown()) {
            ArrayList()
        } else timelineActionModelList
            .filter { actionModel -> actionModel.isOverlap(start, stop) }
            .map {
                it.clone()
            }

    }

    /**
     * The order of steps matters: old overlapping recordings are removed before new ones are
     * added, so the new ones survive. New actions are matched only against the new recordings.
     * Reorganizing runs last so it sees both complete lists.
     */
    fun update(
        start: Date,
        stop: Date,
        vo: SVSTimelineListVo.SVSTimelineVo.SVSTimelineDataListVo
    ) {
        // remove all recordings that overlap with update timeline
        timelineRecModelList.removeAll { recModel -> recModel.isOverlap(start, stop) }

        // crop all Action that overlap with update timeline
        SVSUtils.cropActionData(start, stop, timelineActionModelList)

        // create new timelineRecModels
        val newRecModelList = parseRec(vo.dsId, vo.event, vo.blG726LE)

        // add timelineRecModels
        timelineRecModelList.addAll(newRecModelList)

        // create new timelineActionModels
        val newActionModelList = parseAction(start, vo.eventMap, newRecModelList)

        // add timelineActionModels
        timelineActionModelList.addAll(newActionModelList)

        // adjust timelineActionModels
        SVSUtils.reorganizeActionData(timelineRecModelList, timelineActionModelList)
    }

    private fun parseRec(
        dsId: Int,
        recordingList: Array<SVSTimelineListVo.SVSTimelineVo.SVSTimelineDataListVo.SVSTimelineDataVo>,
        isG726LE: Boolean = false
    ): List<TimelineRecModel> {
        return recordingList.map { data ->
            TimelineRecModel(
                dsId,
                this@AbsTimelineCamModel.camId,
                data,
                isG726LE
            )
        }
    }

    /**
     * Walks eventMap as consecutive spans from startDate. For example, with entries [2, NONE] and
     * [3, T], the first moves the cursor to start+2·SEGMENT_UNIT without an action, and the second
     * yields an action from start+2·SEGMENT_UNIT to start+5·SEGMENT_UNIT.
     */
    private fun parseAction(
        startDate: Date,
        eventMap: Array<IntArray>,
        recordingList: List<TimelineRecModel>
    ): List<TimelineActionModel> {
        val newActionModelList = ArrayList<TimelineActionModel>()
        var newActionStart = Date(startDate.time)
        val newActionStop = Date(startDate.time)
        // Carries across iterations, so each search for a recording resumes at the index the
        // previous action stopped at instead of at zero.
        var recModelIdx = 0

        // each entry is (offset in 5-second units, timeline type)
        for (action in eventMap) {
            newActionStop.time = newActionStart.time + action[0] * TimelineDefine.SEGMENT_UNIT
            if (action[1] != TimelineDefine.TimelineType.TIMELINE_TYPE_NONE.ordinal) {
                // The callback runs before createTimelineActionModel returns, so recModelIdx is
                // updated before the next entry is read.
                createTimelineActionModel(newActionStart, newActionStop, recModelIdx, recordingList)
                { newRecModelIdx, newActionModel ->
                    recModelIdx = newRecModelIdx
                    if (newActionModel != null) {
                        newActionModelList.add(newActionModel)
                    } else {
                        Log.e(
                            TAG(),
                            "Action could not find corresponding recording, action startDate: $newActionStart; rec Start: ${recordingList.getOrNull(recModelIdx)?.startDate}"
                        )
                    }
                }
            }
            // The cursor always advances, even for NONE entries, so offsets stay cumulative.
            newActionStart.time = newActionStop.time
        }
        return newActionModelList
    }

    private fun createTimelineActionModel(
        actionStartDate: Date,
        actionStopDate: Date,
        startRecModelIdx: Int,
        recordingList: List<TimelineRecModel>,
        callback: (Int, TimelineActionModel?) -> Unit
    ) {
        // find a suitable TimelineRecModel for this Action
        var recModelIdx = startRecModelIdx
        // Skips recordings that end at or before the action's start. A recording that ends exactly
        // at the start is skipped because the comparison is <=.
        while (recModelIdx < recordingList.size && recordingList[recModelIdx].stopDate.time <= actionStartDate.time) {
            recModelIdx++
        }

        // When no recording is left, the callback gets recordingList.size and null.
        if (recModelIdx >= recordingList.size) {
            // Action could not find appropriate recording
            return callback(recModelIdx, null)
        }

        var newActionModel: TimelineActionModel? = null
        val newRecModel = recordingList[recModelIdx]

        // An action that begins before the recording starts is clamped to the recording's
        // startDate. Only the start is clamped; the stop keeps the action's own value.
        newActionModel = if (actionStartDate.before(newRecModel.startDate)) {
            TimelineActionModel(
                newRecModel,
                newRecModel.startDate,
                actionStopDate
            )
        } else {
            // The action starts at or after the recording's start. It is kept only if isTarget
            // accepts that start; otherwise the callback gets null.
            if (newRecModel.isTarget(false, actionStartDate)) {
                TimelineActionModel(
                    newRecModel,
                    actionStartDate,
                    actionStopDate
                )
            } else {
                // Action could not find appropriate recording
                null
            }
        }

        return callback(recModelIdx, newActionModel)
    }

    /**
     * The reified type is compared with TimelineRecModel; any other ModelType searches the action
     * list. Reverse mode takes the last match using isTarget(true, …), forward takes the first
     * using isTarget(false, …).
     */
    inline fun <reified ModelType : TimelineModel> findTimelineModel(
        isReverse: Boolean,
        targetDate: Date
    )
            : ModelType? {
        if (isStatusUnknown()) return null
        val model: TimelineModel? =
            if (ModelType::class == TimelineRecModel::class) {
                if (isReverse) {
                    timelineRecModelList.findLast { model -> model.isTarget(true, targetDate) }
                } else {
                    timelineRecModelList.find { model -> model.isTarget(false, targetDate) }
                }
            } else {
                if (isReverse) {
                    timelineActionModelList.findLast { model -> model.isTarget(true, targetDate) }
                } else {
                    timelineActionModelList.find { model -> model.isTarget(false, targetDate) }
                }
            }
        return model as ModelType?
    }

    /**
     * Forward mode finds the first model that starts after targetDate and not after searchEndDate.
     * Reverse mode finds the last model that stops before targetDate and not before searchEndDate,
     * so there searchEndDate is the lower bound.
     */
    inline fun <reified ModelType : TimelineModel> findNextTimelineModel(
        isReverse: Boolean,
        targetDate: Date,
        searchEndDate: Date
    )
            : ModelType? {
        if (isStatusUnknown()) return null
        val model: TimelineModel? =
            if (ModelType::class == TimelineRecModel::class) {
                if (isReverse) {
                    timelineRecModelList.findLast { model ->
                        model.stopDate.before(targetDate) && !model.stopDate.before(searchEndDate)
                    }
                } else {
                    timelineRecModelList.find { model ->
                        model.startDate.after(targetDate) && !model.startDate.after(searchEndDate)
                    }
                }
            } else {
                if (isReverse) {
                    timelineActionModelList.findLast { model ->
                        model.stopDate.before(targetDate) && !model.stopDate.before(searchEndDate)
                    }
                } else {
                    timelineActionModelList.find { model ->
                        model.startDate.after(targetDate) && !model.startDate.after(searchEndDate)
                    }
                }
            }
        return model as ModelType?
    }

    inline fun <reified ModelType : TimelineModel>
            /**
             * Returns the live Vector itself, not clones; while the status is unknown it is the
             * getter's new empty Vector.
             */
            getTimelineModelList(): Vector<out TimelineModel> {
        return if (ModelType::class == TimelineRecModel::class) {
            timelineRecModelList
        } else {
            timelineActionModelList
        }
    }
}
