/*
 * Requests the download of one snapshot by id and returns the response as a stream. create fixes
 * the id and there are no setters; getRequest is public, so the request can also be built without
 * running the task.
 */
package com.zalvono.livecam.snapshot.tasks;

import com.zalvono.livecam.net.sswebapi.ApiSrvSnapshot;
import com.zalvono.livecam.tasks.NetworkTask;

import java.io.InputStream;

public final class SrvSnapshotDownloadTask extends NetworkTask<Void, Void, InputStream> {
    private int mId;

    public static SrvSnapshotDownloadTask create(int id) {
        return new SrvSnapshotDownloadTask(id);
    }

    private SrvSnapshotDownloadTask(int id) {
        mId = id;
    }

    @Override
    protected InputStream doNetworkAction() throws Exception {
        // No error-code check is made here; the stream is returned exactly as call() delivers it.
        return getRequest().call();
    }

    public ApiSrvSnapshot<InputStream> getRequest() {
        final ApiSrvSnapshot<InputStream> request = new ApiSrvSnapshot<>(InputStream.class);
        request.setApiName("SYNO.SurveillanceStation.SnapShot")
                .setApiMethod("Download")
                .setApiVersion(1)
                .putParam("id", Integer.toString(mId));
        return request;
    }

}
