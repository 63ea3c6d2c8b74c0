/*
 * Enables, disables or deletes one Surveillance Station camera; setId, setAction and setKeepRec
 * must be called before execute because getRequest reads them when doNetworkAction builds the
 * request. An error code in the response is thrown, and a null response is returned as null.
 */
package com.zalvono.livecam.tasks;

import com.zalvono.livecam.net.sswebapi.ApiSrvCamera;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.vos.BasicVo;
import com.zalvono.livecam.vos.ErrorCodeVo;

public final class SrvCamActionTask extends NetworkTask<Void, Void, BasicVo> {
    /**
     * Action codes read by getRequest's switch; any other mAction value sets no API method.
     */
    public final static int CAMERA_ACTION_ENABLE = 0;
    public final static int CAMERA_ACTION_DISABLE = 1;
    public final static int CAMERA_ACTION_DELETE = 2;

    private int mId;
    private int mAction;
    private boolean mKeepRec;

    public void setId(int id) {
        mId = id;
    }

    public void setAction(int action) {
        mAction = action;
    }

    public void setKeepRec(boolean keep) {
        mKeepRec = keep;
    }

    @Override
    protected BasicVo doNetworkAction() throws Exception {
        BasicVo basicVo = getRequest().call();
        if (basicVo == null) {
            return basicVo;
        }
        ErrorCodeVo error = basicVo.getError();
        if (error != null) {
            throw SSApiRequest.ErrorException.fromId(error.getCode());
        }
        return basicVo;
    }

    private ApiSrvCamera<BasicVo> getRequest() {
        ApiSrvCamera<BasicVo> request = new ApiSrvCamera<>(BasicVo.class);
        request
            .setApiName("SYNO.SurveillanceStation.Camera")
            .setApiVersion(ApiSrvCamera.API_VERSION);
        switch (mAction) {
            case CAMERA_ACTION_ENABLE:
                request.setApiMethod("Enable");
                break;
            case CAMERA_ACTION_DISABLE:
                request.setApiMethod("Disable");
                break;
            case CAMERA_ACTION_DELETE:
                request.setApiMethod("Delete");
                // keepRecording is sent only for Delete, as "true" or "false".
                request.putParam("keepRecording", Boolean.toString(mKeepRec));
                break;
        }
        // idList carries the single camera id as a decimal string, for example id 7 becomes "7".
        request.putParam("idList", Integer.toString(mId));
        return request;
    }
}
