/*
 * Names the Surveillance Station Info API with two methods at different versions: GetInfo at 2 and
 * SetLoginInfo at 1. It also names the client_type and client_version parameter keys.
 */
package com.zalvono.livecam.net.sswebapi;

import java.lang.reflect.Type;

public class ApiSrvInfo<Result> extends SSApiRequest<Result> {

    public static final String TAG = ApiSrvInfo.class.getSimpleName();

    public static final String SZ_API = "SYNO.SurveillanceStation.Info";

    public static final int API_GET_INFO_VERSION = 2;

    public static final String SZ_METHOD_GET_INFO = "GetInfo";

    public static final int API_SET_LOGIN_INFO_VERSION = 1;

    public static final String SZ_METHOD_SET_LOGIN_INFO = "SetLoginInfo";

    public static final String SZK_CLIENT_TYPE    = "client_type";
    public static final String SZK_CLIENT_VERSION = "client_version";

    /**
     * Plain int constant; the code here builds no request with it.
     */
    public static final int SZV_LIVE_CAM_ANDROID = 10;

    public ApiSrvInfo(Type result) {
        super(result);
    }
}
