/*
 * Turns motion detection on or off for one camera by sending a single motion-parameter save
 * request. The chainable setters fill the camera id and the on/off flag. `doNetworkAction` then
 * builds the request, calls it and throws when the reply carries an error code.
 */
package com.zalvono.livecam.tasks;

import com.zalvono.livecam.net.sswebapi.ApiSrvCameraEvent;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.vos.BasicVo;
import com.zalvono.livecam.vos.ErrorCodeVo;

public final class SrvMDParamSaveTask extends NetworkTask<Void, Void, BasicVo>{

    /**
     * The `source` value is -1 to disable detection and 0 to let the camera detect motion. `mode`
     * is always 0.
     */
    private static final int MD_SOURCE_DISABLE = -1;
    private static final int MD_SOURCE_BY_CAMERA = 0;
    private static final int MD_MODE_KEEP_ORIGINAL = 0;


    private int mCameraId = 0;
    private boolean mIsMotionEnabled = false;

    public SrvMDParamSaveTask setCamId(int camId) {
        mCameraId = camId;
        return this;
    }

    public SrvMDParamSaveTask setMDEnable(boolean isEnable) {
        mIsMotionEnabled = isEnable;
        return this;
    }

    @Override
    protected BasicVo doNetworkAction() throws Exception{

        ApiSrvCameraEvent<BasicVo> request = getRequest();

        BasicVo vo = request.call();

        if(vo != null) {
            ErrorCodeVo errorVo = vo.getError();
            if(errorVo != null) {
                // Only the error code is used here; no extra error parameters are copied onto the
                // exception.
                throw SSApiRequest.ErrorException.fromId(errorVo.getCode());
            }
        }

        return vo;
    }

    private ApiSrvCameraEvent<BasicVo> getRequest() {

        ApiSrvCameraEvent<BasicVo> api = new ApiSrvCameraEvent<>(BasicVo.class);
        api.setApiName("SYNO.SurveillanceStation.Camera.Event")
                .setApiVersion(1)
                .setApiMethod("MDParamSave");

        api.putParam("camId", Integer.toString(mCameraId));
        // For example, enabled gives "0" and disabled gives "-1".
        api.putParam("source", Integer.toString(mIsMotionEnabled?MD_SOURCE_BY_CAMERA:MD_SOURCE_DISABLE));
        api.putParam("mode", Integer.toString(MD_MODE_KEEP_ORIGINAL));

        return api;
    }
}
