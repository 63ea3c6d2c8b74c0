package com.zalvono.sylib.syapi.sns;

/**
 * How the paired device is named on the SNS server.
 */
public class SnsDeviceInfo {
    private final String mName;
    private final String mOsVersion;

    public SnsDeviceInfo(String name, String osVersion) {
        mName = name;
        mOsVersion = osVersion;
    }

    public String getName() {
        return mName;
    }

    public String getOsVersion() {
        return mOsVersion;
    }
}
