/*
 * Wraps an EdgeProfile as a recording model shown with the normal view type. Its snapshot and file
 * validity come from that profile, and two models are equal when their profiles share an id.
 */
package com.zalvono.livecam.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.zalvono.livecam.edge.EdgeManager
import com.zalvono.livecam.edge.EdgeProfile
import com.zalvono.svslib.core.model.RecModel
import com.zalvono.svslib.core.model.Swipeable

/**
 * LiveCam-specific RecModel for Edge Recording, backed by an EdgeProfile.
 */
class EdgeRecModel(val edgeProfile: EdgeProfile) : RecModel() {

    init {
        viewType = Swipeable.ViewType.NORMAL
    }

    // Decoded lazily from the profile's snapshot file.
    override val snapshot: Bitmap? by lazy {
        // The bitmap is decoded once, on first access, and then cached, so a snapshot file written
        // later is not picked up; decodeFile returns null when no bitmap can be decoded.
        val file = EdgeManager.getSnapshotFile(edgeProfile)
        BitmapFactory.decodeFile(file?.path)
    }

    fun isFileValid(): Boolean = edgeProfile.isFileValid

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return edgeProfile.id == (other as EdgeRecModel).edgeProfile.id
    }

    /**
     * Equal ids give equal hashes, which keeps the hash consistent with equals.
     */
    override fun hashCode(): Int = edgeProfile.id.toInt()
}
