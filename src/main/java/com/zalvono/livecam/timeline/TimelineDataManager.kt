/*
 * A singleton timeline data source that runs two queries per request and merges them: a web API
 * timeline event list for the first camera, and an edge storage lookup on an IO coroutine. Each
 * query clears its completion flag when it starts and sets it when done, then calls
 * updateComplete. updateComplete only parses and merges once both flags are set, and then notifies
 * the caller and every listener registered for the query source. Results are held in two fields
 * until that merge and are cleared afterwards.
 */
package com.zalvono.livecam.timeline

import com.zalvono.livecam.edge.EdgeManager
import com.zalvono.livecam.models.EdgeTimelineRecModel
import com.zalvono.livecam.models.TimelineCamModel
import com.zalvono.livecam.tasks.NetworkTask
import com.zalvono.livecam.tasks.SrvTimelineEventListTask
import com.zalvono.livecam.utils.PrefUtils
import com.zalvono.svslib.core.manager.AbstractTimelineDataManager
import com.zalvono.svslib.core.model.AbsCamModel
import com.zalvono.svslib.core.vos.timeline.SVSTimelineListVo
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TimelineDataManager : AbstractTimelineDataManager(){
    /**
     * Pending results, held until both queries finish.
     */
    private var wepApiTimelineDataResult: SVSTimelineListVo? = null
    private var edgeTimelineDataResult: List<EdgeTimelineRecModel>? = null

    /**
     * Each flag is false only while its query is running, and updateComplete waits for both.
     */
    private var isWebApiQueryComplete: Boolean = true
    private var isEdgeQueryComplete: Boolean = true


    override fun createTimelineCamModel(camId: Int): TimelineCamModel {
        return TimelineCamModel(camId)
    }

    override fun sendQueryTimelineDataApi(
        isRecording: Boolean,
        startDate: Date,
        stopDate: Date,
        camList: List<AbsCamModel>,
        source: QuerySource,
        listener: ((List<AbsCamModel>, Boolean) -> Unit)?
    ) {
        isWebApiQueryComplete = false
        val task = SrvTimelineEventListTask().apply {
            // Only the first camera's host id and owner are sent, so camList must not be empty.
            setCamId(camList[0].camIdOnHost)
            setDsId(camList[0].ownerDsId)
            setRecording(isRecording)
            setStartTime(startDate)
            setStopTime(stopDate)
        }

        task.setOnCompleteListener(object : NetworkTask.OnCompleteListener<SVSTimelineListVo?> {
            override fun onComplete(result: SVSTimelineListVo?) {
                // The result is stored before the merge attempt. If the base class holds a pending
                // camera list for this source, updateData then runs again for it with the same
                // window.
                isWebApiQueryComplete = true
                wepApiTimelineDataResult = result
                updateComplete(startDate, stopDate, camList, source, listener)
                remainQueryListMap[source]?.let{
                    updateData(source, it, startDate, stopDate, listener)
                }
            }
        })

        task.setOnExceptionListener(object : NetworkTask.OnExceptionListener {
            override fun onException(exception: Exception?) {
                // Nothing is stored on failure, so the merge uses whatever web result is currently
                // held.
                isWebApiQueryComplete = true
                updateComplete(startDate, stopDate, camList, source, listener)
                remainQueryListMap[source]?.let{
                    updateData(source, it, startDate, stopDate, listener)
                }
            }
        })
        // Registered under the source so that stopQuery can abort it.
        taskMap[source] = task
        task.execute()
    }

    override fun stopQuery(source: QuerySource) {
        // Aborts only a task that is still running, then drops the task and any pending list for
        // the source; the edge coroutine is not cancelled.
        val task = taskMap[source] as? NetworkTask<*, *, *>
        if(task != null && !task.isComplete) task.abort()
        taskMap.remove(source)
        remainQueryListMap.remove(source)
    }

    override fun getCamIdOnHost(dsId: Int, camId: Int): Int {
        // Ignores both arguments and returns the camera id from preferences.
        return PrefUtils.getCamId()
    }

    override fun updateData(
        source: QuerySource,
        camList: List<AbsCamModel>,
        startDate: Date,
        stopDate: Date,
        listener: ((List<AbsCamModel>, Boolean) -> Unit)?
    ) {
        super.updateData(source, camList, startDate, stopDate, listener)
        // The edge query runs after the base query, for the same window.
        updateEdgeData(startDate, stopDate, camList, source, listener)
    }

    private fun updateEdgeData(
        startDate: Date,
        stopDate: Date,
        camList: List<AbsCamModel>,
        source: QuerySource,
        listener: ((List<AbsCamModel>, Boolean) -> Unit)?
    ){
        // The flag is cleared synchronously, before the coroutine starts, so a web result that
        // arrives first cannot be merged without edge data.
        isEdgeQueryComplete = false
        GlobalScope.launch(Dispatchers.IO) {
            val edgeResult = queryEdgeData(startDate, stopDate)
            // Results are stored and merged on the main thread.
            withContext(Dispatchers.Main) {
                edgeTimelineDataResult = edgeResult
                isEdgeQueryComplete = true
                updateComplete(startDate, stopDate, camList, source, listener)
            }
        }
    }

    internal fun queryEdgeData(startDate: Date, stopDate: Date): List<EdgeTimelineRecModel> {
        // A blocking lookup in which each edge entry becomes an EdgeTimelineRecModel carrying its
        // start and stop times.
        val edgeList = EdgeManager.getInstance().getEdgeList(startDate, stopDate)
        return edgeList.map{
            EdgeTimelineRecModel(it).apply {
                this.startDate = it.startTime
                this.stopDate = it.stopTime
            }
        }
    }

    // Merges the web API and edge results once both queries have finished
    internal fun updateComplete(
        startDate: Date,
        stopDate: Date,
        camList: List<AbsCamModel>,
        source: QuerySource,
        listener: ((List<AbsCamModel>, Boolean) -> Unit)?
    ){
        if(isWebApiQueryComplete && isEdgeQueryComplete) {
            wepApiTimelineDataResult?.let{
                parseQueryResult(startDate, stopDate, it)
            }

            edgeTimelineDataResult?.let{
                // When there is edge data but no web result, entries overlapping the window are
                // removed for every camera, so stale entries are cleared before the edge data is
                // applied.
                if(wepApiTimelineDataResult == null) {
                    camList.forEach {
                        getTimelineCamModel(it.id).timelineRecModelList.removeAll {
                            it.isOverlap(startDate, stopDate)
                        }
                        getTimelineCamModel(it.id).timelineActionModelList.removeAll {
                            it.isOverlap(startDate, stopDate)
                        }
                    }
                }
                (getTimelineCamModel((PrefUtils.getCamId())) as? TimelineCamModel)?.updateEdge(it)
            }

            // Cleared so the next request starts without this round's results.
            wepApiTimelineDataResult = null
            edgeTimelineDataResult = null
            listener?.invoke(camList, true)
            listenerMap[source]?.forEach {
                it.invoke(camList, true)
            }
        }
    }

}
