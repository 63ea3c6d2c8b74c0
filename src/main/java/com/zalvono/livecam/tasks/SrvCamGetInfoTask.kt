/*
 * Fetches status-only info for the single camera whose id is stored in PrefUtils, using the camera
 * GetInfo web API, and returns the parsed value object or throws when the response carries an
 * error.
 */
package com.zalvono.livecam.tasks

import com.zalvono.livecam.net.sswebapi.ApiSrvCamera
import com.zalvono.livecam.net.sswebapi.ApiSrvCms
import com.zalvono.livecam.net.sswebapi.SSApiRequest
import com.zalvono.livecam.utils.PrefUtils
import com.zalvono.svslib.core.vos.cam.SVSCamGetInfoVo

class SrvCamGetInfoTask(): NetworkTask<Void, Void, SVSCamGetInfoVo?>() {
    private fun getRequest() =
        ApiSrvCms<SVSCamGetInfoVo>(SVSCamGetInfoVo::class.java).apply {
            setApiName("SYNO.SurveillanceStation.Camera")
                .setApiVersion(ApiSrvCamera.API_VERSION_PER_CAM_PRIV)
                .setApiMethod("GetInfo")
                .putParam("cameraIds", PrefUtils.getCamId().toString())
                .putParam("blStatusOnly", "true")
        }


    override fun doNetworkAction(): SVSCamGetInfoVo? {
        val response = getRequest().call()

        // A null response is returned as null; only a response that carries an error code becomes
        // the mapped ErrorException.
        if (response?.error != null) {
            throw SSApiRequest.ErrorException.fromId(response!!.error!!.code)
        }

        return response
    }
}
