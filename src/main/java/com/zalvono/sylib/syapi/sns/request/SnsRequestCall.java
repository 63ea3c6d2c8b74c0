package com.zalvono.sylib.syapi.sns.request;

import com.zalvono.sylib.syapi.sns.response.SnsResponseVo;

/**
 * A request to the SNS server and the type its reply is read as.
 */
public class SnsRequestCall<RequestParamsType extends SnsRequest, ResponseType extends SnsResponseVo> {
    private final RequestParamsType mRequest;
    private final Class<ResponseType> mResponseClass;

    public SnsRequestCall(RequestParamsType request, Class<ResponseType> responseClass) {
        mRequest = request;
        mResponseClass = responseClass;
    }

    public RequestParamsType getRequest() {
        return mRequest;
    }

    public Class<ResponseType> getResponseClass() {
        return mResponseClass;
    }
}
