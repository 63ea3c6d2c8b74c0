/*
 * Represents a time span inside a recording on a timeline. It reports the id and times of the
 * attached TimelineRecModel, and its status is always RECORDED. The three-argument constructor
 * takes its base id from the start date's hash and copies the times into its own Date objects.
 * After the no-argument constructor, recModel must be set before those properties are read.
 */
package com.zalvono.svslib.core.model

import com.zalvono.svslib.core.define.RecDefine
import java.util.Date

class TimelineActionModel : TimelineModel, Cloneable {

    override var startDate: Date = Date()
    override var stopDate: Date = Date()
    override val recId: Int
        get() = recModel.id
    override val recStartTime: Long
        get() = recModel.startDate.time
    override val recStopTime: Long
        get() = recModel.stopDate.time
    override val status: Int
        get() = RecDefine.RecStatus.RECORDED.ordinal

    lateinit var recModel: TimelineRecModel

    companion object {
        private var sectionId = 0
    }

    constructor()

    constructor(recModel: TimelineRecModel, startDate: Date, stopDate: Date) : super(startDate.hashCode()) {
        this.recModel = recModel
        this.startDate.time = startDate.time
        this.stopDate.time = stopDate.time
    }

    public override fun clone(): TimelineActionModel {
        val clone = super.clone() as TimelineActionModel
        clone.startDate = this.startDate.clone() as Date
        clone.stopDate = this.stopDate.clone() as Date
        // The dates are copied separately because the clone from super.clone would otherwise share
        // the same mutable Date objects.
        clone.recModel = this.recModel.clone()
        return clone
    }
}
