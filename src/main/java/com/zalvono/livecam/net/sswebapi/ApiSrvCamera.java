/*
 * Names the Surveillance Station Camera API and its method strings. No request logic is added to
 * the inherited SSApiRequest.
 */
package com.zalvono.livecam.net.sswebapi;

import java.lang.reflect.Type;

public final class ApiSrvCamera<Result> extends SSApiRequest<Result> {

    public static final String API = "SYNO.SurveillanceStation.Camera";

    /**
     * Two versions, 6 and 9, are kept, and callers pick one per request; nothing here ties a
     * method to either.
     */
    public static final int API_VERSION_PER_CAM_PRIV = 6;
    public static final int API_VERSION               = 9;

    public static final String METHOD_DELETE   = "Delete";
    public static final String METHOD_GET_INFO = "GetInfo";
    public static final String METHOD_DISABLE  = "Disable";
    public static final String METHOD_ENABLE   = "Enable";
    public static final String METHOD_SAVE     = "Save";

    public ApiSrvCamera(Type result) {
        super(result);
    }
}
