/*
 * Opens a download stream for one recording. The constructor stores the recording, mount and
 * archive ids, and getRequest sends them as decimal strings to the Download method.
 * doNetworkAction returns the raw InputStream from the call without checking it for an error.
 */
package com.zalvono.livecam.recording.tasks;

import com.zalvono.livecam.net.sswebapi.ApiSrvRecording;
import com.zalvono.livecam.tasks.NetworkTask;

import java.io.InputStream;

public final class SrvRecordingDownloadTask extends NetworkTask<Void, Void, InputStream> {
    private int mRecId = 0;
    private int mArchId = 0;
    private int mMountId = 0;

    public SrvRecordingDownloadTask(int id, int mountId, int archId) {
        mRecId = id;
        mMountId = mountId;
        mArchId = archId;
    }

    @Override
    protected InputStream doNetworkAction() throws Exception {
        return getRequest().call();
    }

    /**
     * Public so callers can build the same request without running the task; each call makes a new
     * request object.
     */
    public ApiSrvRecording<InputStream> getRequest() {
        final ApiSrvRecording<InputStream> recording = new ApiSrvRecording<>(InputStream.class);
        recording.setApiName("SYNO.SurveillanceStation.Recording")
                .setApiMethod("Download")
                .setApiVersion(ApiSrvRecording.API_VERSION_FOURTH)
                .putParam("eventId", Integer.toString(mRecId))
                .putParam("mountId", Integer.toString(mMountId))
                .putParam("archId", Integer.toString(mArchId));
        return recording;
    }
}
