/*
 * Builds the shared base for timeline entries. Each entry holds a start and stop Date taken from a
 * data record's seconds, and its interval tests decide which entry covers a moment or overlaps a
 * range. Header rows come from the no-argument constructor and take ids from a falling counter.
 * Entries sort by start time but count as equal only by class and id. Lock state and snapshot are
 * looked up in RecDataManager by recId.
 */
package com.zalvono.svslib.core.model

import android.graphics.Bitmap
import com.zalvono.svslib.core.define.RecDefine
import com.zalvono.svslib.core.manager.RecDataManager
import com.zalvono.svslib.core.vos.timeline.SVSTimelineListVo
import java.util.Date

abstract class TimelineModel : BaseModel, Swipeable, Comparable<TimelineModel> {

    override var viewType = Swipeable.ViewType.NORMAL
    override val itemId: Int get() = id
    override var headerName = ""
    override var isSelected = false

    constructor(id: Int) : super(id)

    /**
     * Runs update while a subclass is still being built, so a subclass override executes before
     * that subclass's own field initializers.
     */
    constructor(timelineDataVo: SVSTimelineListVo.SVSTimelineVo.SVSTimelineDataListVo.SVSTimelineDataVo) : this(timelineDataVo.id) {
        update(timelineDataVo)
    }

    /**
     * Each header takes the current counter and then decrements it, so headers get ids 0, -1, -2
     * and so on.
     */
    constructor() : this(sectionId--) {
        this.viewType = Swipeable.ViewType.HEADER
    }

    abstract val recId: Int
    abstract val recStartTime: Long
    abstract val recStopTime: Long
    abstract val status: Int

    open lateinit var startDate: Date
    open lateinit var stopDate: Date

    open fun update(timelineDataVo: SVSTimelineListVo.SVSTimelineVo.SVSTimelineDataListVo.SVSTimelineDataVo) {
        // Record times are in seconds, and multiplying by 1000L gives epoch milliseconds as a
        // Long, so 1500 becomes 1500000.
        startDate = Date(timelineDataVo.startTime * 1000L)
        stopDate = Date(timelineDataVo.stopTime * 1000L)
    }

    val isLocked : Boolean get() {
        return this.status == RecDefine.RecStatus.LOCKED.ordinal
    }

    val isExistInRecDataManager: Boolean get() {
        return RecDataManager.isRecModelExist(this.recId)
    }

    val snapshot: Bitmap? get() {
        return RecDataManager.getSnapshot(this)
    }

    val duration: Long get() = (stopDate.time - startDate.time)

    /**
     * Forward lookups use [start, stop) and reverse lookups use (start, stop], so a boundary
     * moment goes to the later entry forward and the earlier one in reverse. With start 1000, stop
     * 2000 and target 2000, the result is false forward and true reverse.
     */
    fun isTarget(isReverse: Boolean, targetDate: Date): Boolean {
        return if (!isReverse)
            startDate.time <= targetDate.time && stopDate.time > targetDate.time
        else
            startDate.time + 1 <= targetDate.time && stopDate.time >= targetDate.time
    }

    fun isCover(targetDate: Date): Boolean {
        // Widens the span by about a second on each side: true when start - 999 <= target < stop +
        // 1000, in milliseconds.
        return startDate.time - 1000 + 1 <= targetDate.time && stopDate.time + 1000 > targetDate.time
    }

    /**
     * True when the range straddles this entry's start, straddles its stop, or lies wholly inside
     * it. A range whose stop equals this start does not count.
     */
    fun isOverlap(start: Date, stop: Date): Boolean {
        return isCoverStart(start, stop) || isCoverStop(start, stop) || isContain(start, stop)
    }

    private fun isCoverStart(start: Date, stop: Date): Boolean {
        return start.time <= this.startDate.time && stop.time > this.startDate.time
    }

    private fun isCoverStop(start: Date, stop: Date): Boolean {
        return (start.time + 1) <= this.stopDate.time && stop.time >= this.stopDate.time
    }

    private fun isContain(start: Date, stop: Date): Boolean {
        return this.startDate.time <= start.time && stop.time <= this.stopDate.time
    }

    override fun compareTo(other: TimelineModel): Int {
        // Compares start times only, so entries with different ids can still compare as 0.
        return if (this.startDate.time < other.startDate.time) -1 else if (this.startDate.time == other.startDate.time) 0 else 1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equality needs the exact same runtime class, and then rests on id alone, matching
        // hashCode.
        if (this.javaClass != other?.javaClass) return false
        val that = other as TimelineModel
        return if (this.id != that.id) false else true
    }

    override fun hashCode(): Int {
        return id
    }

    companion object {
        private var sectionId = 0
    }
}
