/*
 * Names the Camera.Event API at version 1 and its MDParamSave method, for use with the inherited
 * request logic.
 */
package com.zalvono.livecam.net.sswebapi;

import java.lang.reflect.Type;

public final class ApiSrvCameraEvent<Result> extends SSApiRequest<Result> {

    public static final String API = "SYNO.SurveillanceStation.Camera.Event";

    public static final int API_VERSION = 1;

    // method
    public static final String METHOD_MD_PARAM_SAVE = "MDParamSave";

    public ApiSrvCameraEvent(Type result) {
        super(result);
    }
}
