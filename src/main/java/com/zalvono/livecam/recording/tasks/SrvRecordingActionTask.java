/*
 * Sends one action on a set of recording ids to the server's recording API and turns an error code
 * in the response into an exception. Callers create the task with the method name, pass ids
 * through setIds, then run it. doNetworkAction builds the request from both fields at call time,
 * and a null response is returned as is.
 */
package com.zalvono.livecam.recording.tasks;

import com.zalvono.livecam.net.sswebapi.ApiSrvRecording;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.tasks.NetworkTask;
import com.zalvono.livecam.vos.BasicVo;
import com.zalvono.livecam.vos.ErrorCodeVo;

import java.util.ArrayList;

public class SrvRecordingActionTask extends NetworkTask<Void, Void, BasicVo> {
    private String mAction;
    private ArrayList<Integer> mIds;

    public SrvRecordingActionTask(String action) {
        mIds = new ArrayList<>();
        mAction = action;
    }

    /**
     * Copies into the task's own list, so later changes to the caller's list do not reach the
     * request. Returns this for chaining.
     */
    public SrvRecordingActionTask setIds(ArrayList<Integer> ids) {
        mIds.clear();
        mIds.addAll(ids);
        return this;
    }

    @Override
    protected BasicVo doNetworkAction() throws Exception {
        BasicVo vo = getRequest().call();
        if (vo != null) {
            ErrorCodeVo error = vo.getError();
            if (error != null) {
                throw SSApiRequest.ErrorException.fromId(error.getCode());
            }
        }
        return vo;
    }

    private ApiSrvRecording<BasicVo> getRequest() {
        final ApiSrvRecording<BasicVo> recording = new ApiSrvRecording<>(BasicVo.class);
        if (mIds.size() > 0) {
            recording.setApiName("SYNO.SurveillanceStation.Recording")
                    .setApiMethod(mAction)
                    .setApiVersion(ApiSrvRecording.API_VERSION_FOURTH)
                    .putParam("idList", ApiSrvRecording.getIdJsonStr(mIds));
        }
        return recording;
    }
}
