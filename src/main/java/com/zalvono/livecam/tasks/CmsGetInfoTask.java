/*
 * Requests Surveillance Station CMS information with version 1 of the GetInfo method and returns
 * the parsed CmsGetInfoVo through NetworkTask, passing a null response on as null.
 */
package com.zalvono.livecam.tasks;

import com.zalvono.livecam.net.sswebapi.ApiSrvCms;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.vos.ErrorCodeVo;
import com.zalvono.livecam.vos.sswebapi.CmsGetInfoVo;

public class CmsGetInfoTask extends NetworkTask<Void, Void, CmsGetInfoVo> {

    @Override
    protected CmsGetInfoVo doNetworkAction() throws Exception {
        CmsGetInfoVo cmsGetInfoVo = getRequest().call();
        if (cmsGetInfoVo == null) {
            return cmsGetInfoVo;
        }
        ErrorCodeVo error = cmsGetInfoVo.getError();
        if (error != null) {
            // Throwing lets NetworkTask store the exception and report it on the fault path
            // instead of the complete listener.
            throw SSApiRequest.ErrorException.fromId(error.getCode());
        }
        return cmsGetInfoVo;
    }

    private ApiSrvCms<CmsGetInfoVo> getRequest() {
        ApiSrvCms<CmsGetInfoVo> request = new ApiSrvCms<>(CmsGetInfoVo.class);
        request
            .setApiName("SYNO.SurveillanceStation.CMS")
            .setApiVersion(1)
            .setApiMethod("GetInfo");
        return request;
    }
}
