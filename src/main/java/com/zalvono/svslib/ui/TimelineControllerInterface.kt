package com.zalvono.svslib.ui

import com.zalvono.svslib.core.model.TimelineActionModel
import com.zalvono.svslib.core.model.TimelineRecModel

import java.util.Vector

/**
 * [TimelineView] used by UI-Timeline to interact with [TimelineRecModel] and [TimelineActionModel]
 */
interface TimelineControllerInterface {
    /**
     * Implementers supply the recordings and actions. The scroll callbacks have empty default
     * bodies, so overriding them is optional.
     */
    val timelineRec : Vector<TimelineRecModel>
    val timelineAction : Vector<TimelineActionModel>

    /**
     * Call-back function when the timeline is scrolled to a focus time
     */
    fun handleScroll(focusTimeMs : Long) {
    }

    /**
     * Call-back function when scrolling start
     */
    fun handleScrollStart()  {
    }

    /**
     * Call-back function when scrolling end
     */
    fun handleScrollEnd()  {
    }
}
