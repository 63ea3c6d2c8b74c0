package com.zalvono.sylib.syapi.webapi.net;

/**
 * A web API as the server describes it: supported versions and the path of its CGI.
 */
public class Api {
    private final int mMaxVersion;
    private final int mMinVersion;
    private final String mPath;

    public Api(int maxVersion, int minVersion, String path) {
        mMaxVersion = maxVersion;
        mMinVersion = minVersion;
        mPath = path;
    }
}
