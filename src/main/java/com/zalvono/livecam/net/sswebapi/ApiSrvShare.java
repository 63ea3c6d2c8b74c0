/*
 * Names the Share API at version 1 and its ListRecShare method, with no request logic of its own.
 */
package com.zalvono.livecam.net.sswebapi;

import java.lang.reflect.Type;

public class ApiSrvShare<Result> extends SSApiRequest<Result> {

    public static final String TAG = ApiSrvShare.class.getSimpleName();

    public static final String SZ_API = "SYNO.SurveillanceStation.Share";

    public static final int API_VERSION_DEFAULT = 1;

    public static final String SZ_METHOD_LIST = "ListRecShare";

    public ApiSrvShare(Type result) {
        super(result);
    }
}
