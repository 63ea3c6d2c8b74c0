/*
 * Finds the first recording from a given date across a list of cameras. Cameras are grouped into
 * RecServer objects by owning server, and one SrvRecordingListTask per server asks for a single
 * event. A CountDownLatch blocks until every server has answered or failed. The collected events
 * are then sorted by start time and the earliest is returned. Null comes back for no cameras, when
 * playback is not allowed, or when no server returned an event.
 */
package com.zalvono.livecam.recording.tasks

import android.util.Log
import com.zalvono.livecam.models.CamModel
import com.zalvono.livecam.tasks.NetworkTask
import com.zalvono.svslib.core.define.TAG
import com.zalvono.svslib.core.model.LoginModel
import com.zalvono.svslib.core.vos.rec.SVSRecListVo
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CountDownLatch
import kotlin.math.sign

class SVSGetFirstRecordingTask(private val date: Date, private val cameras: List<CamModel>?): NetworkTask<Void, Void, SVSRecListVo.SVSRecsVo.SVSRecVo?>(), TAG {

    override fun doNetworkAction(): SVSRecListVo.SVSRecsVo.SVSRecVo? {
        // cameras to search recordings for
        val cameraList = cameras

        if (cameraList.isNullOrEmpty()) {
            return null
        }

        // Checked before any request is built, so no server task starts when playback is off.
        if (!LoginModel.allowPlayback) {
            return null
        }

        // group cameras by the id of the DS that owns them
        val devices = ArrayList<RecServer>()
        // RecServer equality uses id alone, so contains and indexOf find the existing group. For
        // example, cameras with ownerDsId 0, 3, 0 give two groups: id 0 with two cameras and id 3
        // with one.
        cameraList.forEach {
            val findRecServer = RecServer(it.ownerDsId)
            if (!devices.contains(findRecServer)) {
                findRecServer.addCamera(it)
                devices.add(findRecServer)
            } else {
                val i: Int = devices.indexOf(findRecServer)
                devices[i].addCamera(it)
            }
        }

        val eventList = ArrayList<SVSRecListVo.SVSRecsVo.SVSRecVo>()

        // One count per server. Each task's exception or complete listener counts down once, so
        // await returns only after every server has responded.
        val latch: CountDownLatch = CountDownLatch(devices.size)
        devices.forEach { device ->
            val recordingListTask = SrvRecordingListTask()
            recordingListTask.setEvtSrcId(device.id)
            // Id 0 is sent as LOCAL, and any other id as REC_SERVER.
            recordingListTask.setEvtSrcType(if(device.id == 0) SrvRecordingListTask.EVT_TYPE.LOCAL else SrvRecordingListTask.EVT_TYPE.REC_SERVER)
            recordingListTask.setOrderMethod(SrvRecordingListTask.SQL_ORDER_METHOD.SQL_ORDER_ASC_BY_START_TIME)
            recordingListTask.setCameraIdList(device.getCameras().map { it.id })
            recordingListTask.setTimeFrom(date.time)
            recordingListTask.setOffset(0)
            // Offset 0, limit 1 and ascending start time ask each server for just its earliest
            // event.
            recordingListTask.setLimit(1)

            recordingListTask.setOnExceptionListener(object : NetworkTask.OnExceptionListener {
                override fun onException(e: Exception) {
                    Log.w(TAG(), "Fail to load nearest recording file", e)
                    latch.countDown()
                }
            })

            recordingListTask.setOnCompleteListener(object : NetworkTask.OnCompleteListener<SVSRecListVo> {
                override fun onComplete(vo: SVSRecListVo?) {
                    eventList.addAll(vo!!.data.events)
                    latch.countDown()
                }
            })
            recordingListTask.execute()
        }
        latch.await()

        if(eventList.isEmpty()) {
            // if no event in all camera's server
            return null
        }

        // The comparator gives the sign of the start time difference. For example, 500 against 300
        // gives 1, so the list ends up ascending and index 0 holds the earliest event.
        eventList.sortWith { vo1: SVSRecListVo.SVSRecsVo.SVSRecVo, vo2: SVSRecListVo.SVSRecsVo.SVSRecVo ->
            // get the most early recording as the first recording
            (vo1.startTime - vo2.startTime).sign
        }
        return eventList[0]
    }

    /**
     * Bucket of cameras for one server id; equals and hashCode both rely on id only, which the
     * grouping loop depends on.
     */
    private class RecServer(val id: Int) {
        private val cameras = ArrayList<CamModel>()
        internal fun addCamera(camera: CamModel) {
            cameras.add(camera)
        }

        fun getCameras() = cameras

        override fun equals(other: Any?): Boolean {
            if (other is RecServer) {
                return other === this || id == other.id
            } else {
                return false
            }
        }

        override fun hashCode(): Int {
            return id
        }

        override fun toString(): String {
            return "id: $id, cameras(${cameras.size})"
        }
    }
}
