/*
 * Holds SEGMENT_UNIT, 5 * 1000L or 5000 as a Long, and four TimelineType constants.
 */
package com.zalvono.svslib.core.define

object TimelineDefine {
    const val SEGMENT_UNIT: Long = 5 * 1000L

    enum class TimelineType {
        TIMELINE_TYPE_NONE,
        TIMELINE_TYPE_MOTION,
        TIMELINE_TYPE_IO,
        TIMELINE_TYPE_MOTION_IO,
        ;
    }
}
