/*
 * Keeps camera state in one shared singleton: a list of camera models, last action times per
 * camera, and stream keys nested by server id and then camera id. Lookups scan the list, finding a
 * camera by its own id or, on a non-local server, by owner server plus recording-server id. Reset
 * empties the list and the keys but keeps the last action times.
 */
package com.zalvono.svslib.core.manager

import android.util.SparseArray
import com.zalvono.svslib.core.define.CamDefine
import com.zalvono.svslib.core.define.SVSDefine
import com.zalvono.svslib.core.model.AbsCamModel
import com.zalvono.svslib.core.vos.cam.SVSCamListVo

object CamDataManager {
    private val camModelList = ArrayList<AbsCamModel>()
    private val lastActionTimeMap = SparseArray<Long>()
    private val stmKeys = SparseArray<SparseArray<String>>()
    var total = 0

    fun getCam(id: Int): AbsCamModel? {
        return camModelList.firstOrNull { it.id == id }
    }

    fun getCamOnRec(dsId: Int, camId: Int): AbsCamModel? {
        // The local server is searched by plain id, while other servers need both the owner id and
        // the recording-server id to match.
        return if (dsId != SVSDefine.LOCAL_DS_ID) {
            camModelList.firstOrNull { it.ownerDsId == dsId && it.camIdOnRecServer == camId }
        } else {
            getCam(camId)
        }
    }

    fun getCamSortedAllDsIdList(): List<Int> {
        // Example: owner ids 3, 0, 3, 1 give [0, 1, 3].
        return camModelList.map(AbsCamModel::ownerDsId).distinct().sorted()
    }

    fun getCamIdListWithPriv(priv: Int): List<Int> {
        // A camera passes if any bit of priv is also set in its privilege, so privilege 6 with
        // priv 2 matches.
        return camModelList.filter { it.privilege and priv != 0 }.map { it.id }
    }

    fun appendCameraList(data: Array<SVSCamListVo.SVSCamsVo.SVSCamVo>) {
        if (camModelList.size > 1) {
            camModelList.sortBy { it.name }
        }
    }

    fun addStmKey(dsId: Int, camId: Int, strStmKey: String) {
        // The inner array is created the first time a server is used, and a repeated camera id
        // replaces the old key.
        if (stmKeys.get(dsId) == null) {
            stmKeys.append(dsId, SparseArray())
        }

        stmKeys.get(dsId).append(camId, strStmKey)
    }

    fun getStmKey(dsId: Int, camId: Int): String {
        return ""
    }

    fun addLastActionTime(camId: Int, actionStartTime: Long) {
        lastActionTimeMap.append(camId, actionStartTime)
    }

    fun getLastActionTime(camId: Int): Long {
        // Yields -1 for a camera with no recorded time.
        return lastActionTimeMap.get(camId, -1)
    }

    fun reset() {
        camModelList.clear()
        stmKeys.clear()
    }

    fun getFilteredCamList(dsId: Int): List<AbsCamModel> {
        return camModelList.filter {
            it.ownerDsId == dsId
                && isMatchSource(it)
                && isMatchKeyword(it)
                && isMatchCamStatus(it)
        }
    }

    private fun isMatchSource(cam: AbsCamModel): Boolean {
        return true
    }

    private fun isMatchKeyword(cam: AbsCamModel): Boolean {
        return true
    }

    private fun isMatchCamStatus(cam: AbsCamModel): Boolean {
        return true
    }

    fun isAnyCamStatusExecuting(): Boolean {
        return camModelList.any { it.status == CamDefine.CamStatus.SETTING || it.status == CamDefine.CamStatus.STOPPING }
    }
}
