/*
 * Names the CMS API at version 1 and its GetInfo method, relying entirely on SSApiRequest.
 */
package com.zalvono.livecam.net.sswebapi;

import java.lang.reflect.Type;

public final class ApiSrvCms<Result> extends SSApiRequest<Result> {

    public static final String API = "SYNO.SurveillanceStation.CMS";

    public static final int API_VERSION = 1;

    public static final String METHOD_GET_INFO = "GetInfo";

    public ApiSrvCms(Type result) {
        super(result);
    }
}
