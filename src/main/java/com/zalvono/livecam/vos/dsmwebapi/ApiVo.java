package com.zalvono.livecam.vos.dsmwebapi;

/**
 * One entry of the API info reply: the supported version range and the CGI path.
 */
public class ApiVo {
    private int minVersion;
    private int maxVersion;
    private String path;

    public ApiVo(int minVersion, int maxVersion, String path) {
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.path = path;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public String getPath() {
        return path;
    }
}
