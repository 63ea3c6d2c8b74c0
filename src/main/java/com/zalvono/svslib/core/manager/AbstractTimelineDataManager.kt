package com.zalvono.svslib.core.manager

import android.os.AsyncTask
import android.util.SparseArray
import com.zalvono.svslib.core.define.TAG
import com.zalvono.svslib.core.model.AbsCamModel
import com.zalvono.svslib.core.model.AbsTimelineCamModel
import com.zalvono.svslib.core.model.LoginModel
import com.zalvono.svslib.core.model.TimelineActionModel
import com.zalvono.svslib.core.model.TimelineModel
import com.zalvono.svslib.core.model.TimelineRecModel
import com.zalvono.svslib.core.util.SVSDateUtils
import com.zalvono.svslib.core.vos.timeline.SVSTimelineListVo
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 *
 * responses for managing the Timeline data model
 *
 * Use [updateData] to update the timeline data.
 *
 * Use [findRec] and [findAction] to find the recording/action data in camModel.
 *
 * Use [findNextRec] and [ findNextRecDate] to find the next recording data/date which position is
 * after the targetTime in the [camModel]
 *
 * Use [findNextAction] and [findNextActionDate] to find the next action data/date which position is
 * after the targetTime in the [camModel]
 *
 * Use [reset] to reset all stored timeline data when session is change
 * (e.g., log out, switch camera data source)
 */

abstract class AbstractTimelineDataManager : TAG {
    enum class QuerySource {
        CameraFragment,
        FloatingPlayer,
        MultiViewFragment,

    }

    companion object {
        private const val QUERY_PER_REQUEST = 10
        /**
         * 3 days in milliseconds: 3 * 24 * 60 * 60 * 1000 = 259,200,000.
         */
        private const val TIMELINE_RANGE = 3 * 24 * 60 * 60 * 1000L // 3 days
    }

    /**
     * Cameras still waiting for a request, per source. onQueryComplete reads this to chain the
     * next batch; the entry is removed once the last batch has been sent.
     */
    val remainQueryListMap = HashMap<QuerySource, MutableList<AbsCamModel>>()
    // running query tasks per request source
    protected val taskMap = HashMap<QuerySource, AsyncTask<*, *, *>>()
    // callback on query has response, kept per request source
    protected val listenerMap = HashMap<QuerySource, MutableList<(List<AbsCamModel>, Boolean) -> Unit>>()
    // save all time line models
    protected val camModelList = SparseArray<AbsTimelineCamModel>()

    /**
     * Clear all pending query request
     * Clear all backing data
     */
    fun reset() {
        // stopQuery runs for every source while taskMap and remainQueryListMap still hold their
        // entries. listenerMap is not cleared, so registered observers survive a reset.
        stopAllQuery()
        // clear data
        camModelList.clear()
        taskMap.clear()
        remainQueryListMap.clear()
    }

    /**
     * Clear all pending query request
     */
    private fun stopAllQuery() {
        QuerySource.values().forEach { source ->
            stopQuery(source)
        }
    }

    /**
     * request server for today timeline data
     *
     */
    fun updateTodayData(
        source: QuerySource,
        camList: List<AbsCamModel>,
        listener: (List<AbsCamModel>, Boolean) -> Unit
    ) {
        updateData(source, camList, getTodayBeginDate(), Date(), listener)
    }

    /**
     * request server for timeline data within 3 days before and after [targetDate]
     * (or now when [targetDate] is null), cropped to the current date
     *
     */
    fun updateData(
        source: QuerySource,
        camList: List<AbsCamModel>,
        targetDate: Date?,
        listener: (List<AbsCamModel>, Boolean) -> Unit
    ) {
        // A null targetDate centres the window on now.
        val date = targetDate?.time ?: System.currentTimeMillis()
        val start = Date(date.minus(TIMELINE_RANGE))
        val end = Date(date.plus(TIMELINE_RANGE))
        // The end is clamped to now. For a target one day ago, start is four days ago and end
        // would be two days ahead, so it becomes now.
        val endDate = if (end.after(Date())) Date() else end
        updateData(source, camList, start, endDate, listener)
    }

    /**
     * request server for timeline data
     *
     * @property [source] indicate which page the api is used.
     * @property [camList] list of cam modeles want to query.
     * @property [startDate] the beginning date want to search.
     * @property [stopDate] the stop date want to search.
     * @property [listener] will be triger on the data request is finished.
     *              e.g., success, fail or nothing to query.
     */
    open fun updateData(
        source: QuerySource,
        camList: List<AbsCamModel>,
        startDate: Date,
        stopDate: Date,
        listener: ((List<AbsCamModel>, Boolean) -> Unit)?
    ) {
        // With no cameras the caller still gets a success callback, while registered observers
        // receive an empty list.
        if (camList.isEmpty()) {
            listener?.invoke(camList, true)
            listenerMap[source]?.forEach {
                it.invoke(ArrayList(), true)
            }
            return
        }
        // When playback is not allowed, callbacks fire exactly as for an empty list and no request
        // is sent.
        if (!LoginModel.allowPlayback) {
            listener?.invoke(camList, true)
            listenerMap[source]?.forEach {
                it.invoke(ArrayList(), true)
            }
            return
        }
        // clear queue
        stopQuery(source)

        val start = SVSDateUtils.alignStartDate(startDate)
        val stop = SVSDateUtils.cropToCurrentDate(stopDate)
        val query: List<AbsCamModel>
        // Requests are sent in batches of QUERY_PER_REQUEST. For 25 cameras, 10 are sent and 15
        // are stored; the next call sends 10 more and stores 5; the call after that sends 5 and
        // removes the entry.
        if (camList.size > QUERY_PER_REQUEST) {
            query = ArrayList(camList.subList(0, QUERY_PER_REQUEST))
            remainQueryListMap[source] = ArrayList(camList.subList(QUERY_PER_REQUEST, camList.size))
        } else {
            query = camList
            remainQueryListMap.remove(source)
        }
        try {
            // query timeline data, will parse the data when complete
            sendQueryTimelineDataApi(true, start, stop, query, source, listener)
        } catch (e: Exception) {
            // Only a failure that sendQueryTimelineDataApi throws lands here. The direct listener
            // and observers both get false.
            listener?.invoke(camList, false)
            listenerMap[source]?.forEach {
                it.invoke(camList, false)
            }
        }

    }

    abstract fun stopQuery(source: QuerySource)

    /**
     * check the request is finished and parse the result back.
     * send next request if request stack is not empty.
     */
    protected fun onQueryComplete(
        result: SVSTimelineListVo,
        startDate: Date,
        stopDate: Date,
        camList: List<AbsCamModel>,
        source: QuerySource,
        listener: ((List<AbsCamModel>, Boolean) -> Unit)?
    ) {
        // parse the API back result
        parseQueryResult(startDate, stopDate, result)

        listener?.invoke(camList, true)
        listenerMap[source]?.forEach {
            it.invoke(camList, true)
        }

        // request next buffer
        remainQueryListMap[source]?.run {
            // Passes the same dates and listener, so every batch covers the same time window and
            // the listener fires once per batch.
            updateData(source, this, startDate, stopDate, listener)
        }

    }

    protected abstract fun sendQueryTimelineDataApi(
        isRecording: Boolean,
        startDate: Date,
        stopDate: Date,
        camList: List<AbsCamModel>,
        source: QuerySource,
        listener: ((List<AbsCamModel>, Boolean) -> Unit)?
    )

    /**
     * parse the API result and update data to [camModelList]
     */
    protected fun parseQueryResult(startDate: Date, stopDate: Date, result: SVSTimelineListVo) {
        result.data?.cameras?.forEach { timelineList ->
            timelineList.forEach { timeline ->
                val camId = getCamIdOnHost(timeline.dsId, timeline.cameraId)
                // A result is dropped when getCamIdOnHost returns -1 for its dsId and cameraId.
                if (camId != -1) {
                    getTimelineCamModel(camId).update(startDate, stopDate, timeline)
                }
            }
        }
    }

    /**
     * add timeline data observer.
     * Observer will trigger after the data is updated
     */
    fun addOnUpdateDataCompleteListener(
        source: QuerySource,
        listener: (List<AbsCamModel>, Boolean) -> Unit
    ) {
        // Duplicates are skipped by equals, so the same lambda instance is stored only once per
        // source.
        listenerMap[source]?.run {
            if (!this.contains(listener)) {
                this.add(listener)
            }
        } ?: let {
            listenerMap[source] = arrayListOf(listener)
        }
    }

    /**
     * Returns null when no listener was ever added for the source; otherwise returns whether the
     * listener was removed.
     */
    fun removeOnUpdateDataCompleteListener(
        source: QuerySource,
        listener: (List<AbsCamModel>, Boolean) -> Unit
    ) = listenerMap[source]?.remove(listener)

    protected abstract fun createTimelineCamModel(camId: Int): AbsTimelineCamModel
    abstract fun getCamIdOnHost(dsId: Int, camId: Int): Int


    protected fun getTimelineCamModel(camId: Int): AbsTimelineCamModel {
        // Creates and stores an empty model on first access, so a lookup also adds an entry to
        // camModelList.
        return camModelList[camId] ?: let {
            val camModel = createTimelineCamModel(camId)
            camModelList.append(camId, camModel)
            camModel
        }
    }

    private fun findTimelineModel(
        camList: List<AbsCamModel>,
        isReverse: Boolean,
        targetTime: Date,
        isRec: Boolean
    ): List<TimelineModel> {
        // Cameras whose status is unknown, or that have no match, are dropped. The result is not
        // index-aligned with camList.
        return camList.map { camModel ->
            getTimelineCamModel(camModel.id).run {
                // ignore the cam status is unknown
                if (this.isStatusUnknown()) {
                    null
                } else {
                    val timelineList =
                        if (isRec) timelineRecModelList else timelineActionModelList
                    if (!isReverse) {
                        // forward find
                        timelineList.find {
                            // Returns the first matching entry in list order.
                            it.isTarget(false, targetTime)
                        }
                    } else {
                        // reverse find
                        timelineList.findLast {
                            it.isTarget(true, targetTime)
                        }
                    }
                }
            }
        }.mapNotNull { it }
    }

    fun findRec(
        camList: List<AbsCamModel>,
        isReverse: Boolean,
        targetTime: Date
    ): List<TimelineRecModel> {
        return findTimelineModel(
            camList,
            isReverse,
            targetTime,
            isRec = true
        ).map {
            it as TimelineRecModel
        }
    }

    fun findAction(
        camList: List<AbsCamModel>,
        isReverse: Boolean,
        targetTime: Date
    ): List<TimelineActionModel> {
        return findTimelineModel(
            camList,
            isReverse,
            targetTime,
            isRec = false
        ).map {
            it as TimelineActionModel
        }
    }

    private fun findNextTimelineModel(
        camList: List<AbsCamModel>,
        isReverse: Boolean,
        targetTime: Date,
        searchEndDate: Date,
        isRec: Boolean
    ): List<TimelineModel> {
        return camList.map { camModel ->
            getTimelineCamModel(camModel.camIdOnHost).run {
                // ignore the cam status is unknown
                if (this.isStatusUnknown()) {
                    null
                } else {
                    val timelineList =
                        if (isRec) timelineRecModelList else timelineActionModelList
                    if (!isReverse) {
                        // forward find
                        timelineList.find {
                            // The start must be strictly after targetTime and no later than
                            // searchEndDate.
                            it.startDate.run { after(targetTime) && !after(searchEndDate) }
                        }
                    } else {
                        // reverse find
                        timelineList.findLast {
                            // In reverse, searchEndDate is the earlier bound. The stop must be
                            // strictly before targetTime and no earlier than searchEndDate.
                            it.stopDate.run { before(targetTime) && !before(searchEndDate) }
                        }
                    }
                }
            }
        }.mapNotNull { it }
    }

    /**
     * Find the first recording data which's start position is after [targetTime]
     */
    fun findNextRec(
        camList: List<AbsCamModel>,
        isReverse: Boolean,
        targetTime: Date,
        searchEndDate: Date
    ): List<TimelineRecModel> {
        return findNextTimelineModel(
            camList,
            isReverse,
            targetTime,
            searchEndDate,
            isRec = true
        ).map { it as TimelineRecModel }
    }

    /**
     * Find the first action data which's start position is after [targetTime]
     */
    fun findNextAction(
        camList: List<AbsCamModel>,
        isReverse: Boolean,
        targetTime: Date,
        searchEndDate: Date
    ): List<TimelineActionModel> {
        return findNextTimelineModel(
            camList,
            isReverse,
            targetTime,
            searchEndDate,
            isRec = false
        ).map { it as TimelineActionModel }
    }

    /**
     * ModelType is not used in the body; isRec alone chooses the list.
     */
    private fun <ModelType : TimelineModel> findNextTimelineModelDate(
        camList: List<AbsCamModel>,
        isReverse: Boolean,
        isBackward: Boolean,
        targetTime: Date,
        searchEndDate: Date,
        isRec: Boolean
    ): Date? {
        return camList.mapNotNull { camModel ->
            getTimelineCamModel(camModel.camIdOnHost).run {
                // ignore the cam status is unknown
                if (this.isStatusUnknown()) {
                    null
                } else {
                    val timelineList =
                        if (isRec) timelineRecModelList else timelineActionModelList

                    if (!isBackward) {
                        // forward find
                        timelineList.find {
                            it.startDate.run { after(targetTime) && !after(searchEndDate) }
                        }
                    } else {
                        // reverse find
                        timelineList.findLast {
                            it.stopDate.run { before(targetTime) && !before(searchEndDate) }
                        }
                    }
                }
            }
        }.let { list ->
            if (list.isEmpty()) {
                return null
            }
            // isReverse chooses which edge is compared, and isBackward chooses whether the latest
            // or the earliest edge wins. For example, with starts at 10:05 and 10:02 and
            // isBackward false, the result is 10:02.
            var date = if (isReverse) list[0].stopDate else list[0].startDate
            list.forEach { model ->
                (if (isReverse) model.stopDate else model.startDate).also {
                    if (if (isBackward) it.after(date) else it.before(date)) {
                        date = it
                    }
                }
            }
            // Returns null when no camera has a match.
            date
        }
    }

    fun findNextRecDate(
        camList: List<AbsCamModel>,
        isReverse: Boolean,
        targetTime: Date,
        searchEndDate: Date
    ): Date? {
        return findNextTimelineModelDate<TimelineRecModel>(
            camList,
            isReverse,
            isReverse,
            targetTime,
            searchEndDate,
            isRec = true
        )
    }

    /**
     * Find the next(first) action data date which position is after or before the [targetTime].
     *
     * @property [isReverse] the direction that playhead moves after
     * @property [isBackward] the direction that search data
     */
    fun findNextActionDate(
        camList: List<AbsCamModel>,
        isReverse: Boolean,
        isBackward: Boolean,
        targetTime: Date,
        searchEndDate: Date
    ): Date? {
        return findNextTimelineModelDate<TimelineActionModel>(
            camList,
            isReverse,
            isBackward,
            targetTime,
            searchEndDate,
            isRec = false
        )
    }

    /**
     * Get all recording data within range
     */
    fun getTimelineRecModelList(
        camList: List<AbsCamModel>,
        startDate: Date,
        stopDate: Date
    ): List<TimelineRecModel> {
        return camList.map { camModel ->
            getTimelineCamModel(camModel.id).getTimelineRecModelList(startDate, stopDate)
        }.flatten().sorted()
    }

    /**
     * Get all action data within range
     */
    fun getTimelineActionModelList(
        camList: List<AbsCamModel>,
        startDate: Date,
        stopDate: Date
    ): List<TimelineActionModel> {
        return camList.map { camModel ->
            getTimelineCamModel(camModel.id).getTimelineActionModelList(startDate, stopDate)
        }.flatten().sorted()
    }

    /**
     * Get all action data within Today/ Get today action data
     */
    fun getTodayActionData(camModel: AbsCamModel): List<TimelineActionModel> {
        return getTimelineActionModelList(listOf(camModel), getTodayBeginDate(), Date())
    }

    private fun getTodayBeginDate(): Date {
        // Midnight in the default time zone of the device.
        return Calendar.getInstance().run {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            this.time
        }
    }
}
