/*
 * Describes one MJPEG source for SynoPlayer: a fixed URL and cookie with a continue time, in mode
 * MPM_NONE. It is not live view, and it neither uses nor allows a web socket. No fallback is ever
 * attempted.
 */
package com.zalvono.DScam.SynoPlayerLib;

class MjpegConfig extends SynoPlayerConfig {
    private String mUrl;
    private String mCookie;

    MjpegConfig(String mjpegUrl, String strCookie, long lContinueTime) {
        super(null, null, lContinueTime, 1);
        mUrl = mjpegUrl;
        mCookie = strCookie;
    }

    @Override
    public String getWebSocketUrl() {
        return null;
    }

    @Override
    public boolean isLiveView() {
        return false;
    }

    @Override
    public String getDefaultUrl() {
        return mUrl;
    }

    @Override
    public String getFallbackUrl() {
        // Returning the default URL keeps any fallback pointed at the same MJPEG stream.
        return getDefaultUrl();
    }

    @Override
    public int getMode() {
        return MPM_NONE;
    }

    @Override
    public String getCookie() {
        return mCookie;
    }

    @Override
    public boolean isUseWebSocket() {
        return false;
    }

    @Override
    public boolean isAllowWebSocket() {
        return false;
    }

    @Override
    protected boolean needToTryFallback() {
        return false;
    }

    @Override
    protected void fallbackForceDisableWebSocket() {}
}
