/*
 * Caches one snapshot per camera along with a blurred copy that a blur executor makes off the call
 * path. Release and reset drop both copies.
 */
package com.zalvono.svslib.core.manager

import android.graphics.Bitmap
import android.util.SparseArray
import com.zalvono.svslib.core.util.BlurExecutor

object CamSnapshotManager {

    private val snapshotMap = SparseArray<Bitmap>()
    private val blurredMap = SparseArray<Bitmap>()
    private val blurExecutor = BlurExecutor()

    fun getSnapshot(camId: Int): Bitmap? {
        return snapshotMap[camId]
    }

    fun getBlurredSnapshot(camId: Int): Bitmap? {
        return blurredMap[camId]
    }

    fun setSnapshot(camId: Int, snapshot: Bitmap) {
        if (getSnapshot(camId) == snapshot) return
        snapshotMap.put(camId, snapshot)
        blurExecutor.execute(snapshot) {
            // Keeps the blur only if this snapshot is still the current one, so a late result
            // cannot overwrite a newer or released snapshot.
            if (snapshotMap[camId] === snapshot) blurredMap.put(camId, it)
        }
    }

    fun releaseSnapshot(camId: Int) {
        snapshotMap.delete(camId)
        blurredMap.delete(camId)
    }

    fun reset() {
        snapshotMap.clear()
        blurredMap.clear()
    }
}
