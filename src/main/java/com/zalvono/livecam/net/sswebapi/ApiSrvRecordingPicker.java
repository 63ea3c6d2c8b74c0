/*
 * Names the RecordingPicker API at version 1 and its EnumInterval method; request handling is
 * inherited.
 */
package com.zalvono.livecam.net.sswebapi;

import java.lang.reflect.Type;

public class ApiSrvRecordingPicker<Result> extends SSApiRequest<Result> {

    public static final String SZ_API_TIMELINE = "SYNO.SurveillanceStation.RecordingPicker";

    public static final int API_VERSION_ONE = 1;

    public static final String SZ_METHOD_ENUM_INTERVAL = "EnumInterval";

    public ApiSrvRecordingPicker(Type result) {
        super(result);
    }
}
