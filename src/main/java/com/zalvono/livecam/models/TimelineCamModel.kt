/*
 * Timeline model for one camera that looks up its camera in CamDataManager on every access, so it
 * stays null until that id is added.
 */
package com.zalvono.livecam.models

import com.zalvono.svslib.core.model.AbsCamModel
import com.zalvono.svslib.core.model.AbsTimelineCamModel

class TimelineCamModel(camId: Int) : AbsTimelineCamModel(camId) {

    override val camModel: AbsCamModel? get() = CamDataManager.getCamById(camId)

    /**
     * New entries are appended without removing duplicates, then the whole list is re-sorted.
     */
    fun updateEdge(edgeList: List<EdgeTimelineRecModel>) {
        timelineRecModelList.run {
            addAll(edgeList)
            sort()
        }
    }
}
