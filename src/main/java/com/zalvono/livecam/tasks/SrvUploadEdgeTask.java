/*
 * Uploads one edge recording file, described by an `EdgeProfile`, to the server under the camera
 * id stored in preferences. `setEdgeProfile` must be called before the task runs, because
 * `getRequest` reads the profile without a null check. `getRequest` prefers the width and height
 * stored in the file itself and falls back to the profile's values. The success and failure
 * callbacks only add log lines after the base handling.
 */
package com.zalvono.livecam.tasks;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.edge.EdgeProfile;
import com.zalvono.livecam.net.sswebapi.ApiMobileCam;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.vos.BasicVo;
import com.zalvono.livecam.vos.ErrorCodeVo;

import java.io.File;

public class SrvUploadEdgeTask extends NetworkTask<Void, Void, BasicVo> {
    private static final String TAG = SrvUploadEdgeTask.class.getSimpleName();
    private EdgeProfile mEdgeProfile;


    @Override
    protected BasicVo doNetworkAction() throws Exception {
        ApiMobileCam<BasicVo> apiCall = getRequest();

        BasicVo vo = apiCall.call();

        if (vo != null) {
            ErrorCodeVo errorVo = vo.getError();
            if (errorVo != null) {
                throw SSApiRequest.ErrorException.fromId(errorVo.getCode());
            }
        }
        return vo;
    }

    @Override
    protected void onPostSuccess(BasicVo basicVo) {
        super.onPostSuccess(basicVo);
        Log.i(TAG, "Send edge recording success: " + mEdgeProfile);
    }

    @Override
    protected void onPostFault(Exception e) {
        super.onPostFault(e);
        Log.e(TAG, "Send edge recording failed: " + mEdgeProfile);
        Log.e(TAG, "Exception: " + e.getMessage());
    }

    public void setEdgeProfile(EdgeProfile edgeProfile) {
        mEdgeProfile = edgeProfile;
    }

    private ApiMobileCam<BasicVo> getRequest() {
        ApiMobileCam<BasicVo> api = new ApiMobileCam<>(BasicVo.class);

        File file = EdgeManager.getVideoFile(mEdgeProfile);
        // Starts from the profile's size, which is used unchanged when no video file is found.
        int videoWidth = mEdgeProfile.videoWidth, videoHeight = mEdgeProfile.videoHeight;

        if (file != null) {
            MediaMetadataRetriever metaRetriver = null;
            try {
                metaRetriver = new MediaMetadataRetriever();
                metaRetriver.setDataSource(file.getPath());
                // A missing metadata value makes `Integer.valueOf` throw. The catch below then
                // restores the profile's size, as it does for a zero or negative size.
                videoWidth = Integer.valueOf(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.valueOf(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                if (videoWidth <= 0 || videoHeight <= 0) {
                    throw new IllegalArgumentException("edge file width: " + videoWidth + ", height: " + videoHeight);
                }
                Log.i(TAG, "upload parse edge file " + videoWidth + "x" + videoHeight);
            } catch (Exception e) {
                Log.e(TAG, "SrvUploadEdgeTask: " + e.getMessage());
                videoWidth = mEdgeProfile.videoWidth;
                videoHeight = mEdgeProfile.videoHeight;
            } finally {
                if (metaRetriver != null) {
                    try {
                        // Releasing in `finally` frees the retriever on both the success path and
                        // the failure path, and a failure to release is only logged.
                        metaRetriver.release();
                    } catch (Exception e) {
                        Log.e(TAG, "SrvUploadEdgeTask: " + e.getMessage());
                    }
                }
            }
        }

        api.setApiName("SYNO.SurveillanceStation.MobileCam")
                .setApiMethod("UploadEdge")
                .setApiVersion(1)
                .putParam("cameraId", Integer.toString(PrefUtils.getCamId()))
                .putParam("startTime", Long.toString(mEdgeProfile.startTime.getTime() / 1000))
                .putParam("stopTime", Long.toString(mEdgeProfile.stopTime.getTime() / 1000))
                .putParam("videoWidth", Integer.toString(videoWidth))
                .putParam("videoHeight", Integer.toString(videoHeight))
                .putParam("isLocked", String.valueOf(mEdgeProfile.isLocked() ? 1 : 0));

        api.putFile(file);

        return api;
    }
}
