/*
 * Fetches the list of recording shares from the server in one call. It takes no inputs and sets
 * three inclusion flags to true so that shares in unusual states are also listed. A reply with an
 * error code becomes a thrown exception, while a null reply is returned unchanged.
 */
package com.zalvono.livecam.tasks;

import com.zalvono.livecam.net.sswebapi.ApiSrvShare;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.vos.ErrorCodeVo;
import com.zalvono.livecam.vos.sswebapi.SrvRecShareListVo;

public class SrvRecShareListTask extends NetworkTask<Void, Void, SrvRecShareListVo> {

    @Override
    protected SrvRecShareListVo doNetworkAction() throws Exception {
        ApiSrvShare<SrvRecShareListVo> request = new ApiSrvShare<>(SrvRecShareListVo.class);

        request.setApiName("SYNO.SurveillanceStation.Share")
                .setApiMethod("ListRecShare")
                .setApiVersion(1)
                .putParam("blIncldMigrating", String.valueOf(true))
                .putParam("blIncldEncUnmount", String.valueOf(true))
                .putParam("blIncldRemoteAbnormal", String.valueOf(true));

        SrvRecShareListVo vo = request.call();

        if (vo != null) {
            ErrorCodeVo errorVo = vo.getError();
            if (errorVo != null) {
                throw SSApiRequest.ErrorException.fromId(errorVo.getCode());
            }
        }

        return vo;
    }
}
