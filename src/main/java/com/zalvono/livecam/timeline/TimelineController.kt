/*
 * Drives a TimelineView for recorded playback of the current camera. It fetches server and edge
 * recordings through TimelineDataManager into local rec and action lists, and tracks the loaded
 * window in leftQueryBoundDate and rightQueryBoundDate, widening that window as the focus nears
 * either edge. Scroll callbacks from the view move the focus. When scrolling ends, the recordings
 * under the focus become SVSRecConfig objects handed to playerListener; when nothing is there, the
 * controller seeks to the next recording or searches for the earliest one. An attached SynoPlayer
 * pushes its time back into the focus, a websocket listener refetches data when the connection
 * opens or closes, and isQuerying limits the controller to one fetch at a time.
 */
package com.zalvono.livecam.timeline

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.Gravity
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.neovisionaries.ws.client.WebSocketState
import com.zalvono.DScam.SynoPlayerLib.SynoPlayer
import com.zalvono.livecam.R
import com.zalvono.livecam.edge.EdgeManager
import com.zalvono.livecam.models.CamDataManager
import com.zalvono.livecam.models.CamModel
import com.zalvono.livecam.models.EdgeTimelineRecModel
import com.zalvono.livecam.recording.tasks.SVSGetFirstRecordingTask
import com.zalvono.livecam.synoplayer.SVSPlayerBaseConfig
import com.zalvono.livecam.synoplayer.SVSRecConfig
import com.zalvono.livecam.tasks.NetworkTask
import com.zalvono.livecam.utils.PrefUtils
import com.zalvono.livecam.utils.SynoUtils
import com.zalvono.livecam.websockets.CommuWebsocket
import com.zalvono.svslib.core.define.CamDefine
import com.zalvono.svslib.core.define.TAG
import com.zalvono.svslib.core.manager.AbstractTimelineDataManager
import com.zalvono.svslib.core.model.RecModel
import com.zalvono.svslib.core.model.SVSManager
import com.zalvono.svslib.core.model.TimelineActionModel
import com.zalvono.svslib.core.model.TimelineRecModel
import com.zalvono.svslib.core.util.SVSDateUtils
import com.zalvono.svslib.core.util.SVSUtils
import com.zalvono.svslib.core.vos.cam.SVSCamListVo
import com.zalvono.svslib.core.vos.rec.SVSRecListVo
import com.zalvono.svslib.ui.TimelineControllerInterface
import com.zalvono.svslib.ui.TimelineView
import com.zalvono.svslib.ui.WidgetTimelineCanvas

import java.util.Date
import java.util.Vector
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TimelineController(timelineView: TimelineView) : TimelineControllerInterface, TAG {
    private var timelineView: TimelineView
    private var synoPlayer: SynoPlayer? = null
    /**
     * Mutable Date instances that are updated in place; together they mark the window already
     * loaded into the local lists, and the preload checks measure the focus against them.
     */
    val leftQueryBoundDate = Date()
    val rightQueryBoundDate = Date()
    private var camList = ArrayList<CamModel>()
    /**
     * Both vectors are handed out directly through timelineRec and timelineAction, so the view
     * reads the same lists this class rebuilds after each query.
     */
    private var timelineRecModelList = Vector<TimelineRecModel>()
    private var timelineActionModelList = Vector<TimelineActionModel>()
    /**
     * Focus time captured when a pan starts, which smartScale uses to measure how far the user
     * dragged.
     */
    private var panStartTime: Long = 0
    private var isScrolling: Boolean = false
    var playerListener: ((List<SVSPlayerBaseConfig>?, Boolean) -> Unit)? = null
    var timeChangeListener: ((Date) -> Unit)? = null
    private var toast: Toast? = null

    /**
     * Built lazily once, so setTimer and removeTimer add and remove the same listener instance; a
     * new object on each call would never match on removal.
     */
    private val playerTimeChangedListener: SynoPlayer.TimeChangedListener by lazy {
        createPlayerTimeChangedListener()
    }

    /**
     * Single instance for the same reason, so removeConnectionListener detaches exactly what
     * addConnectionListener attached.
     */
    private val connectionChangeListener: CommuWebsocket.ConnectionChangeListener by lazy {
        createConnectionChangedListener()
    }

    /**
     * Set before a TimelineDataManager query and cleared in its completion callback; while it is
     * true, further fetch requests are dropped rather than queued.
     */
    var isQuerying: AtomicBoolean = AtomicBoolean(false)

    /**
     * The setter calls findFirstRecComplete only when the value changes to true;
     * findAndPlayNextRec sets both flags to false first so that the later completions can reach
     * the merge.
     */
    private var isQueryFirstEdgeComplete = true
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                findFirstRecComplete()
            }
        }

    private var isQueryFirstRecordingComplete = true
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                findFirstRecComplete()
            }
        }

    /**
     * Long.MAX_VALUE means no earliest recording has been found; the server and edge searches each
     * lower it with a minimum.
     */
    private var firstRecTime = Long.MAX_VALUE
    /**
     * Main-looper handler for delayed auto-seek posts; resetAutoSeek clears every pending one.
     */
    private var autoSeekHandler = Handler(Looper.getMainLooper())
    private var svsGetFirstRecordingTask: SVSGetFirstRecordingTask? = null

    var isFullscreen: Boolean = true
        set(value) {
            field = value
            // The timeline switches to the dark theme while in fullscreen.
            timelineView.isDarkTheme = isFullscreen || isMultiView()
        }

    var isLiveView: Boolean = true
    set(value) {
        field = value
        timelineView.isLiveView = value
    }

    companion object {
        /**
         * Used both as the half-width of the initial window around a focus date and as the size of
         * each incremental preload.
         */
        const val PREFETCH_RANGE = (60 * 60 * 1000 * 72).toLong()   // 72 hrs
        private const val PRELOAD_RANGE = PREFETCH_RANGE
        /**
         * Preloading fires once the focus comes within 36 hours of a loaded edge.
         */
        private const val PRELOAD_TRIGGER_THRESHOLD = PRELOAD_RANGE / 2
        /**
         * The right side is only extended when the focus is at least this far behind the current
         * time.
         */
        private const val POLLING_TRIGGER_THRESHOLD = (60 * 60 * 1000 * 12).toLong()     // 12 hrs
        private const val SCROLL_ANIMATE_DURATION = 250L    // ms
        private const val SHOWHIDE_ANIMATE_DURATION = 200L    // ms
        private const val SCALE_ANIMATE_TIME: Long = 300  // ms
        /**
         * These are fractions of the visible timespan covered by a pan: at most 2% zooms in, and
         * at least 50% zooms out.
         */
        private const val SMART_TIMESPAN_ZOOM_IN_THRESHOLD = 0.02
        private const val SMART_TIMESPAN_ZOOM_OUT_THRESHOLD = 0.5
        private const val AUTO_SEEK_DELAY_TIME_MS = 1500L
        /**
         * Shared by all instances; when it is false, the end of a scroll never rescales.
         */
        var isSmartTimespanEnable = false
    }

    init {
        // Registers itself as the view's controller and hides the play/pause, speed, goto and live
        // controls.
        this.timelineView = timelineView
        timelineView.timelineController = this
        timelineView.isShowPlayPause = false
        timelineView.isShowSpeed = false
        timelineView.isShowGoto = false
        timelineView.isShowLive = false
    }

    fun reset() {
        // Both bounds collapse to the current time truncated to whole seconds (for example, 12345
        // ms becomes 12000), leaving an empty window, and both local lists are emptied.
        leftQueryBoundDate.time = System.currentTimeMillis() / 1000 * 1000
        rightQueryBoundDate.time = leftQueryBoundDate.time
        timelineRecModelList.clear()
        timelineActionModelList.clear()
    }

    fun resetAutoSeek() {
        autoSeekHandler.removeCallbacksAndMessages(null)
    }

    override val timelineAction: Vector<TimelineActionModel>
        get() = timelineActionModelList

    override val timelineRec: Vector<TimelineRecModel>
        get() = timelineRecModelList

    override fun handleScroll(focusTimeMs: Long) {
        preloadIfNeeded(focusTimeMs)
    }

    override fun handleScrollStart() {
        // Pending auto-seeks are cancelled so a delayed jump cannot override the drag, and the pan
        // start is recorded for smartScale.
        isScrolling = true
        resetAutoSeek()
        panStartTime = focusDate.time
    }

    override fun handleScrollEnd() {
        // Playback is resolved for the final focus before isScrolling clears; the player time
        // listener leaves the focus alone while the flag is set.
        playRecUnderFocus()
        isScrolling = false
        if (isSmartTimespanEnable) {
            smartScale()
        }
    }

    /**
     * Doubles or halves the current scale, clamped to the canvas limits, and animates the change
     * over 300 ms; at a limit, the animation runs with equal start and end values.
     */
    fun autoScale(scaleIn: Boolean) {
        val startZoom = timelineView.scale

        var end = if (scaleIn) startZoom * 2 else startZoom / 2
        end = max(WidgetTimelineCanvas.MIN_SCALE, end)
        end = min(WidgetTimelineCanvas.MAX_SCALE, end) // the maximum scale (zoom in) to show the smallest time unit

        val scaleAnimator = ValueAnimator.ofFloat(startZoom, end)
        scaleAnimator.duration = SCALE_ANIMATE_TIME
        scaleAnimator.addUpdateListener {
            timelineView.scale = it.animatedValue as Float
        }

        scaleAnimator.start()
    }

    private fun smartScale() {
        val scale = timelineView.scale
        // The visible span is one day divided by scale, so scale 4 shows 6 hours. A 5-minute pan
        // then gives about 0.014 and zooms in, a 3-hour pan gives 0.5 and zooms out, and anything
        // in between keeps the scale.
        val visibleTimespanMs = DateUtils.DAY_IN_MILLIS / scale
        val displacement = abs(focusDate.time - panStartTime) / visibleTimespanMs

        if (displacement <= SMART_TIMESPAN_ZOOM_IN_THRESHOLD) {
            autoScale(true)
        } else if (displacement >= SMART_TIMESPAN_ZOOM_OUT_THRESHOLD) {
            autoScale(false)
        }
    }

    internal fun preFetchTimelineData(focusDate: Date? = null, listener: (() -> Unit)? = null) {
        // Loads 72 hours on either side of the aligned focus date, cropping the right end to now;
        // isInit is true, so the result replaces the cached window and bounds. A null date means
        // now.
        val safeDate = focusDate ?: Date()
        val baseTime = SVSDateUtils.alignStartDate(safeDate).time
        fetchTimelineData(Date(baseTime - PREFETCH_RANGE), Date(SVSDateUtils.cropToCurrentTime(baseTime + PREFETCH_RANGE)), true, listener)
    }

    private fun fetchTimelineData(startDate: Date, stopDate: Date, isInit: Boolean = false, listener: (() -> Unit)? = null) {
        // Only one query runs at a time; a call made while another is outstanding is ignored,
        // together with its listener.
        if (isQuerying.get()) {
            return
        }
        val alignedStartDate = SVSDateUtils.alignStartDate(startDate)
        val alignedStopDate = SVSDateUtils.cropToCurrentDate(stopDate)
        isQuerying.set(true)

        // The completion callback copies the manager's data into the local lists before clearing
        // isQuerying and calling the listener, so the listener sees the updated lists.
        TimelineDataManager.updateData(
            getQueryResource(), camList, alignedStartDate, alignedStopDate,
            listener = {_, _->
                loadTimelineDataFromManager(camList, alignedStartDate, alignedStopDate, isInit)
                isQuerying.set(false)
                listener?.invoke()
            })
    }

    private fun preloadIfNeeded(focusTime: Long) {
        // With the 36-hour threshold, a focus 30 hours right of the left bound fetches the 72
        // hours that end at that bound, so the window grows without a gap.
        if (focusTime - leftQueryBoundDate.time <= PRELOAD_TRIGGER_THRESHOLD) {
            fetchTimelineData(Date(leftQueryBoundDate.time - PRELOAD_RANGE), leftQueryBoundDate)
        }
        // The right side also requires the focus to be at least 12 hours before now; for example,
        // a focus 2 hours ago never extends the window to the right.
        if (rightQueryBoundDate.time - focusTime <= PRELOAD_TRIGGER_THRESHOLD &&
            System.currentTimeMillis() - focusTime >= POLLING_TRIGGER_THRESHOLD) {
            // Extends the window by PREFETCH_RANGE past the right bound; fetchTimelineData crops
            // the end to the current date.
            fetchTimelineData(rightQueryBoundDate, Date(rightQueryBoundDate.time + PREFETCH_RANGE))
        }
    }

    var focusDate: Date
        get() = timelineView.focusDate
        set(date) {
            preloadIfNeeded(date.time)
            timelineView.focusDate = date
        }

    /**
     * Builds a minimal camera with NORMAL status from a recording when the camera manager has no
     * entry for it, by writing the needed fields to JSON and parsing them as a camera value
     * object.
     */
    private fun createCamModelByRecModel(recModel : RecModel): CamModel {
        return CamModel(Gson().fromJson(JsonObject().apply {
            addProperty("id", recModel.cameraId)
            addProperty("status", CamDefine.CamStatus.NORMAL.ordinal)
            addProperty("camIdOnRecServer", recModel.camIdOnRecServer)
            addProperty("ownerDsId", recModel.dsId)
            addProperty("vendor", "Synology")
        }, SVSCamListVo.SVSCamsVo.SVSCamVo::class.java))
    }

    private fun getQueryBound(isLeft: Boolean): Date {
        return if (isLeft) {
            leftQueryBoundDate
        } else {
            rightQueryBoundDate
        }
    }

    fun prepareRecMode(recModel: RecModel, seekTimeMS: Long) {
        // Only one camera is tracked, so the list is replaced by the recording's camera; a
        // synthesized camera is also registered so later lookups by id find it.
        camList.clear()
        CamDataManager.getCamById(recModel.cameraId).let {
            if (it != null) {
                camList.add(it)
            } else {
                val newCamModel = createCamModelByRecModel(recModel)
                camList.add(newCamModel)
                CamDataManager.addCamById(newCamModel.id, newCamModel)
            }
        }

        // seekTimeMS is an offset from the recording start: a start of 10,000 ms plus 4,000 gives
        // a focus of 14,000, which is applied only after the surrounding data has loaded.
        val seekDate = Date(recModel.startDate.time + seekTimeMS)
        preFetchTimelineData(seekDate) {
            focusDate = seekDate
        }
    }

    private fun isPlayerReverse() = synoPlayer?.isReverse() ?: false

    fun playNextVideoWhenEOF() {
        // After the step, playback is resolved again at the new focus.
        focusDate = Date(focusDate.time + (if (isPlayerReverse()) -1000 else 1000)) // move focus to next or pre second
        playRecUnderFocus()
    }

    private fun playRec(targetRecList : List<TimelineRecModel>) {
        playerListener?.invoke(targetRecList.map {
            // Offset of the focus from each recording's start. Server recordings clamp a focus
            // that lies before their start to 0, while edge recordings pass the offset unchanged
            // together with their edge profile.
            val relativePlayStartTime = focusDate.time - it.startDate.time
            if (it is EdgeTimelineRecModel) {
                SVSRecConfig(it.edgeProfile, relativePlayStartTime)
            } else {
                SVSRecConfig(it, max(relativePlayStartTime, 0L))
            }
        }, false)
    }

    private fun playRecUnderFocus(isSearchOnce: Boolean = false, isShowingToast: Boolean = false) {
        val isMultiView = isMultiView()
        // An UNKNOWN status on the tracked camera stops the controller from seeking to the next
        // recording.
        val isCameraUnknown = !isMultiView && camList.isNotEmpty() && camList[0].status == CamDefine.CamStatus.UNKNOWN
        val findRecList = TimelineDataManager.findRec(camList, isPlayerReverse(), focusDate)

        if (findRecList.isNotEmpty()) {
            playRec(findRecList)
        } else if (isSearchOnce || isCameraUnknown) {
            playRec(findRecList)
        } else { // Didn't find the picking rec, and it is not search once case, move to next rec or send stop command.
            findAndPlayNextRec(isShowingToast)
        }
    }

    /**
     * The query bound in the playback direction limits the search for the next recording: the
     * right bound going forward, the left bound in reverse.
     */
    private fun findAndPlayNextRec(isShowingToast: Boolean) {
        // Check next rec
        val newFocusDate = TimelineDataManager.findNextRecDate(camList, isPlayerReverse(), focusDate, getQueryBound(isPlayerReverse()))
        // send Stop for no recording
        playerListener?.invoke(null, false)

        if (isShowingToast) {
            showToast(SynoUtils.getString(R.string.str_no_rec_hint), true)
        }

        // A next recording inside the loaded window leads to a delayed animated scroll and then
        // playback; without one, the earliest recording after the focus is searched both on the
        // server and in edge storage.
        if (newFocusDate != null) {
            // no auto-seek delay in reverse playback
            autoSeekHandler.postDelayed({
                scrollToFocus(focusDate, newFocusDate) {
                    playRecUnderFocus()
                }
            }, if (isPlayerReverse()) 0L else AUTO_SEEK_DELAY_TIME_MS)
        } else {
            // State is reset before the two searches start: the flags go false first so each
            // completion can reach findFirstRecComplete, and any previous server search is aborted
            // before a new one is created.
            firstRecTime = Long.MAX_VALUE
            isQueryFirstRecordingComplete = false
            isQueryFirstEdgeComplete = false

            svsGetFirstRecordingTask?.abort()
            svsGetFirstRecordingTask = createGetFirstRecordingTask()
            svsGetFirstRecordingTask?.run {
                execute()
            }

            // This runs alongside the server task, and whichever of the two finishes last performs
            // the merge.
            findFirstEdgeAfterFocusDate()

        }
    }

    private fun createGetFirstRecordingTask(): SVSGetFirstRecordingTask {
        return SVSGetFirstRecordingTask(focusDate, camList).apply {
            setOnCompleteListener(object : NetworkTask.OnCompleteListener<SVSRecListVo.SVSRecsVo.SVSRecVo?> {
                override fun onComplete(firstRecVo: SVSRecListVo.SVSRecsVo.SVSRecVo?) {
                    if (firstRecVo != null) {
                        // Server start times are in seconds, so multiplying by 1000 converts them
                        // to milliseconds before taking the minimum with any edge result.
                        firstRecTime = minOf(firstRecTime, firstRecVo.startTime * 1000L)
                    }
                }
            })
            setOnFinishListener(object : NetworkTask.OnFinishListener {
                override fun onFinish() {
                    // Marks the server search as done without looking at what was returned.
                    isQueryFirstRecordingComplete = true
                }
            })
        }
    }

    private fun findFirstEdgeAfterFocusDate() {
        // The focus is captured before launching, so later focus changes do not alter this search.
        val searchDate = focusDate
        GlobalScope.launch(Dispatchers.IO) {
            val edgeStartTime = EdgeManager.getInstance().getEarliestEdge(searchDate)?.startTime?.time
            // The search runs on an IO thread; the result is merged on the main thread, so the
            // setter and findFirstRecComplete also run there.
            Handler(Looper.getMainLooper()).post {
                if (edgeStartTime != null) {
                    firstRecTime = min(firstRecTime, edgeStartTime)
                }
                isQueryFirstEdgeComplete = true
            }
        }

    }

    private fun findFirstRecComplete() {
        if (isQueryFirstRecordingComplete && isQueryFirstEdgeComplete) {
            // Once both searches are done, a found time causes the data around it to be loaded
            // before the controller focuses and plays there; otherwise the player gets null as a
            // stop signal.
            if (firstRecTime != Long.MAX_VALUE) {
                val d = Date(firstRecTime)
                preFetchTimelineData(d) {
                    focusDate = d
                    playRecUnderFocus()
                }
            } else {
                playerListener?.invoke(null, false)
            }
        }
    }


    /**
     * Be careful: [camList] and [startDate] and [stopDate] are not necessary to be the same as user current camera setting and focus date
     *
     */
    private fun loadTimelineDataFromManager(camList: List<CamModel>, startDate: Date, stopDate: Date, isRefresh: Boolean) {
        // A refresh clears the lists and bounds before the new window is applied; otherwise the
        // data is merged and the bounds only widen.
        if (isRefresh) {
            reset()
        }
        updateQueryBoundDate(startDate, stopDate, isRefresh)
        updateQueryData(camList, startDate, stopDate)
    }

    private fun updateQueryData(camList: List<CamModel>, startDate: Date, stopDate: Date) {
        // Cached recordings that overlap the window are replaced by the manager's copy and the
        // list is re-sorted, so entries outside the window survive.
        val recList = TimelineDataManager.getTimelineRecModelList(camList, startDate, stopDate)
        timelineRecModelList.removeAll { vTlRec -> vTlRec.isOverlap(startDate, stopDate) }
        timelineRecModelList.addAll(recList)
        timelineRecModelList.sort()
        val actionList = TimelineDataManager.getTimelineActionModelList(camList, startDate, stopDate)
        // Existing actions are passed to SVSUtils.cropActionData for the window before the fresh
        // ones are appended, and then reorganizeActionData runs against the updated rec list.
        SVSUtils.cropActionData(startDate, stopDate, timelineActionModelList)
        timelineActionModelList.addAll(actionList)
        SVSUtils.reorganizeActionData(timelineRecModelList, timelineActionModelList)
    }

    // Be careful: [startDate] and [stopDate] are not necessary to be the same as user current focus date
    private fun updateQueryBoundDate(startDate: Date, stopDate: Date, isRefresh: Boolean) {
        if (isRefresh) {
            leftQueryBoundDate.time = startDate.time
            rightQueryBoundDate.time = stopDate.time
        } else {
            // An incremental merge only grows the window: bounds of 100..200 with a query of
            // 50..100 become 50..200.
            if (startDate.before(leftQueryBoundDate)) {
                leftQueryBoundDate.time = startDate.time
            }
            if (stopDate.after(rightQueryBoundDate)) {
                rightQueryBoundDate.time = stopDate.time
            }
        }
    }

    private fun getQueryResource(): AbstractTimelineDataManager.QuerySource {
        // Queries are always tagged FloatingPlayer, which is the key TimelineDataManager uses for
        // its task and listener maps.
        return AbstractTimelineDataManager.QuerySource.FloatingPlayer
    }

    fun setTimer(player: SynoPlayer) {
        removeTimer()
        setTimerIfNeeded(player)
    }

    fun setTimerIfNeeded(player: SynoPlayer) {
        // Only one player is tracked, and a call made while one is attached is ignored, so
        // setTimer detaches first in order to switch players.
        if (synoPlayer == null) {
            player.addTimeChangedListeners(playerTimeChangedListener)
            synoPlayer = player
        }
    }

    fun removeTimer() {
        synoPlayer?.removeTimeChangedListener(playerTimeChangedListener)
        synoPlayer = null
    }

    private fun createPlayerTimeChangedListener(): SynoPlayer.TimeChangedListener {
        return object : SynoPlayer.TimeChangedListener {
            override fun onTimeChanged(time: Long) {
                val timeDate = Date(time)
                // The focus follows playback except while the user drags, or in playback mode
                // while a query is outstanding; timeChangeListener is notified on every tick
                // regardless.
                if (!isScrolling && (isLiveView || !isQuerying.get())){
                    focusDate = timeDate
                }
                timeChangeListener?.invoke(timeDate)
            }
        }
    }

    fun removeConnectionListener() {
        CommuWebsocket.getInstance().removeConnectionChangeListener(connectionChangeListener)
    }

    fun addConnectionListener() {
        CommuWebsocket.getInstance().addConnectionChangeListener(connectionChangeListener)
    }

    private fun createConnectionChangedListener(): CommuWebsocket.ConnectionChangeListener {
        return object : CommuWebsocket.ConnectionChangeListener {
            override fun onChange(state: WebSocketState) {
                // Fetch data after connection state is open or closed, then invalidate timeline view to refresh.
                if (state == WebSocketState.OPEN || state == WebSocketState.CLOSED){
                    // The isInit prefetch replaces the cached window around the current focus;
                    // after that, the view is redrawn and playback is resolved again.
                    preFetchTimelineData(focusDate){
                        timelineView.postInvalidate()
                        playRecUnderFocus()
                    }
                }
            }
        }
    }

    private fun showToast(msg: String, isDurationShort: Boolean) {
        // Any previous toast is cancelled so messages do not queue; the y offset of timeline
        // height plus margin places the toast above the timeline.
        toast?.cancel()
        toast = Toast.makeText(SVSManager.context, msg, if (isDurationShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).apply {
            setGravity(Gravity.BOTTOM, 0, timelineView.height + SynoUtils.getDimension(R.dimen.toast_margin_bottom))
            show()
        }
    }

    internal fun scrollToFocus(start: Date, stop: Date, callBackListener: (() -> Unit)? = null) {
        // Animates the focus from start to stop in 100 steps over 250 ms using Long math: with
        // start 0 and stop 10,000, step 37 gives 3,700. The final step sets stop exactly and then
        // runs the callback, and a stop before start scrolls backwards.
        val totalTime: Long = stop.time - start.time
        val va = ValueAnimator.ofInt(0, 100).setDuration(SCROLL_ANIMATE_DURATION)
        va?.apply {
            addUpdateListener {
                val currentValue = it.animatedValue as Int
                val currentPlayTime = totalTime * currentValue / 100
                if (currentValue == 100) {
                    focusDate = stop
                    callBackListener?.invoke()
                } else {
                    focusDate = Date(start.time + currentPlayTime)
                }
            }
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    fun toggleShowTimelineWithAnimation() {
        // Animates toward the opposite of the stored preference and then stores that opposite.
        showTimelineWithAnimation(!PrefUtils.isTimelineEnabled())
        PrefUtils.setTimelineEnabled(!PrefUtils.isTimelineEnabled())
    }

    fun showTimelineWithAnimation(isShow: Boolean) {
        // The target height depends on orientation, and isEnabled changes only when the animation
        // ends.
        val maxScrollHeight = SynoUtils.getDimension(if (SVSUtils.isPortrait()) R.dimen.timeline_height else R.dimen.timeline_landscape_height)
        val heightTo = if (isShow) maxScrollHeight else 0
        val animator = ValueAnimator.ofInt(timelineView.height, heightTo)
        animator.duration = SHOWHIDE_ANIMATE_DURATION
        animator.addUpdateListener { animation ->
            timelineView.layoutParams.height = animation.animatedValue as Int
            timelineView.parent.requestLayout()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                isEnabled = isShow
            }
        })
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()
    }

    fun updateShowState() {
        val maxScrollHeight = SynoUtils.getDimension(if (SVSUtils.isPortrait()) R.dimen.timeline_height else R.dimen.timeline_landscape_height)
        // Applies the stored preference immediately, with no animation.
        isEnabled = PrefUtils.isTimelineEnabled()

        timelineView.layoutParams.height = if (isEnabled) maxScrollHeight else 0
        timelineView.parent.requestLayout()
    }

    /**
     * Reads always come from the view, while writes update both the field and the view.
     */
    var isEnabled: Boolean = PrefUtils.isTimelineEnabled()
        get() = timelineView.isEnabled
        set(value) {
            field = value
            timelineView.isEnabled = value
        }

    private fun isMultiView(): Boolean {
        return false
    }

}
