package com.zalvono.livecam.models

import android.graphics.Bitmap

import com.zalvono.svslib.core.model.AbsCamModel
import com.zalvono.svslib.core.vos.cam.SVSCamListVo

/**
 * LiveCam-specific implementation of AbsCamModel.
 */
class CamModel : AbsCamModel {

    constructor() : super()

    constructor(camVo: SVSCamListVo.SVSCamsVo.SVSCamVo) : super(camVo)

    /**
     * The listener is never invoked, so no snapshot callback ever arrives.
     */
    override fun querySnapshot(listener: ((Int, Bitmap?) -> Unit)?) {
        // Snapshots are not queried for this model.
    }
}
