package com.zalvono.livecam.models

import android.util.SparseArray

/**
 * Holds the camera models of this app, keyed by camera id.
 */
object CamDataManager {

    private val camList = SparseArray<CamModel>()

    /**
     * An id that is already present has its model replaced.
     */
    fun addCamById(id: Int, camModel: CamModel) {
        camList.append(id, camModel)
    }

    fun getCamById(id: Int): CamModel? {
        return camList.get(id)
    }

    fun reset() {
        camList.clear()
    }
}
