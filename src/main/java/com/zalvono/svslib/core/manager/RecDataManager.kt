/*
 * Stores recordings by id in a lazily created sparse array, plus decoded action snapshots keyed by
 * server, camera source and start time. Timeline entries find their image through their recording:
 * recording entries, or servers without thumbnail support, use the recording's own snapshot, and
 * all others use the action snapshot map.
 */
package com.zalvono.svslib.core.manager

import android.graphics.Bitmap
import android.util.SparseArray
import com.zalvono.svslib.core.define.SVSDefine
import com.zalvono.svslib.core.model.RecModel
import com.zalvono.svslib.core.model.TimelineModel
import com.zalvono.svslib.core.model.TimelineRecModel
import com.zalvono.svslib.core.util.SVSPkgVersionUtils
import com.zalvono.svslib.core.util.SVSUtils
import com.zalvono.svslib.core.vos.rec.SVSRecListVo
import java.util.HashMap

object RecDataManager {
    private val recMap by lazy {
        SparseArray<RecModel>()
    }

    private val actionSnapshotMap by lazy {
        HashMap<String, Bitmap>()
    }

    fun appendRecordingMap(recModels: Array<RecModel>) {
        recModels.forEach {
            // An id already present is replaced by the newer model.
            recMap.append(it.id, it)
        }
    }

    fun appendRecordingMap(vos: Array<SVSRecListVo.SVSRecsVo.SVSRecVo>) {
        vos.forEach {
            val recModel = RecModel(it)
            recMap.append(recModel.id, recModel)
        }
    }

    fun reset() {
        recMap.clear()
        actionSnapshotMap.clear()
    }

    fun getRecModel(id: Int): RecModel? {
        return recMap.get(id)
    }

    fun isRecModelExist(id: Int): Boolean {
        return recMap.get(id) != null
    }

    fun delRecItemByTimelineModel(list: List<TimelineModel>) {
        for (model in list) {
            // Timeline entries point at recordings through recId, and ids not present are skipped.
            recMap.remove(model.recId)
        }
    }

    fun delRecItemByRecModel(list: List<RecModel>) {
        for (model in list) {
            recMap.remove(model.id)
        }
    }

    fun putActionSnapshot(timelineModel: TimelineModel, base64: String) {
        val snapshot = SVSUtils.decodeBase64ToBitmap(base64)
        // A base64 string that fails to decode stores nothing.
        snapshot?.let { bitmap ->
            actionSnapshotMap[getActionSnapshotKey(timelineModel)] = bitmap
        }
    }

    fun getSnapshot(timelineModel: TimelineModel): Bitmap? {
        // Returns null when the recording is unknown; otherwise the image source depends on the
        // entry type and on thumbnail support.
        return getRecModel(timelineModel.recId)?.let { recModel ->
            return@let if (timelineModel is TimelineRecModel || SVSPkgVersionUtils.isSupportRecordingGetThumbnail.not()) {
                recModel.snapshot
            } else {
                actionSnapshotMap[getActionSnapshotKey(timelineModel)]
            }
        }
    }

    private fun getActionSnapshotKey(timelineModel: TimelineModel): String {
        return getRecModel(timelineModel.recId)?.let { recModel ->
            val recSrc = if (recModel.dsId == SVSDefine.LOCAL_DS_ID) recModel.cameraId else recModel.camIdOnRecServer
            "${recModel.dsId}-$recSrc-${timelineModel.startDate.time}"
        }.orEmpty()
    }
}
