/*
 * Timeline counterpart of the edge recording model: it uses the normal view type, reads validity
 * from its profile, and keys equality and hash on the profile id. Because the profile is a var,
 * equality follows whichever profile is currently set.
 */
package com.zalvono.livecam.models

import com.zalvono.livecam.edge.EdgeProfile
import com.zalvono.svslib.core.model.Swipeable
import com.zalvono.svslib.core.model.TimelineRecModel

/**
 * LiveCam-specific TimelineRecModel for Edge Recording, backed by an EdgeProfile.
 */
class EdgeTimelineRecModel(var edgeProfile: EdgeProfile) : TimelineRecModel() {

    init {
        viewType = Swipeable.ViewType.NORMAL
    }

    fun isFileValid(): Boolean =
        edgeProfile.isFileValid

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return edgeProfile.id == (other as EdgeTimelineRecModel).edgeProfile.id
    }

    override fun hashCode(): Int = edgeProfile.id.toInt()
}
