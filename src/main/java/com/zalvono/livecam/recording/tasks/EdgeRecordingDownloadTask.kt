/*
 * Runs the edge file download for one EdgeProfile as a background task. Whether the task finishes
 * or is cancelled, it posts a request on a new Handler asking DownloadController to start its next
 * RECORDING task, so the recording download queue moves on in either case.
 */
package com.zalvono.livecam.recording.tasks

import android.os.Handler
import com.zalvono.livecam.download.DownloadController
import com.zalvono.livecam.edge.EdgeManager
import com.zalvono.livecam.edge.EdgeProfile
import com.zalvono.livecam.tasks.AsyncTask

class EdgeRecordingDownloadTask(val profile: EdgeProfile) : AsyncTask<Any, Any, Any>() {
    override fun doInBackground(vararg params: Any) {
        EdgeManager.downloadEdgeFile(profile)
    }

    override fun onCancelled() {
        Handler().post {
            DownloadController.getInstance().doNextTask(DownloadController.DownLoadType.RECORDING)
        }
    }

    override fun onPostExecute(result: Any) {
        Handler().post {
            DownloadController.getInstance().doNextTask(DownloadController.DownLoadType.RECORDING)
        }
    }
}
