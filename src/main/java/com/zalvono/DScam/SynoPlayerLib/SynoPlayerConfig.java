/*
 * Abstract description of a media source: subclasses supply the URLs, cookie, live/recorded kind
 * and WebSocket policy. The base class holds the time range, seek position, reverse flag, video
 * type and a fallback flag. getUrl chooses the WebSocket URL when enabled, and otherwise the
 * default or fallback URL according to that flag.
 */
package com.zalvono.DScam.SynoPlayerLib;

import java.util.Date;

public abstract class SynoPlayerConfig {

    /**
     * Values returned by getMode; MPM_NONE is not produced here.
     */
    public static final int MPM_NONE = -1;
    public static final int MPM_LIVEVIEW = 0;
    public static final int MPM_PLAYBACK = 1;
    protected boolean mIsUseWebSocket;
    protected int mVideoType;
    protected long mSeekTimeMs;
    protected boolean mIsReverse = false;
    /**
     * This flag is one-way: enterFallbackMode sets it and nothing here clears it.
     */
    private boolean mFallbackMode = false;
    private Date mStartTime;
    private Date mStopTime;

    protected SynoPlayerConfig(Date start, Date stop, long seekTime, int type) {
        mStartTime = start;
        mStopTime = stop;
        mSeekTimeMs = seekTime;
        mIsUseWebSocket = isAllowWebSocket();
        mVideoType = type;
    }

    abstract protected void fallbackForceDisableWebSocket();

    abstract public String getCookie();

    abstract public String getDefaultUrl();

    abstract public String getFallbackUrl();

    abstract public boolean isAllowWebSocket();

    abstract public String getWebSocketUrl();

    abstract public boolean isLiveView();

    abstract public boolean isUseWebSocket();

    abstract protected boolean needToTryFallback();

    String getFullUrl(boolean fallback) {
        return (fallback) ? getFallbackUrl() : getDefaultUrl();
    }

    public String getUrl() {
        return (isUseWebSocket()) ? getWebSocketUrl() : getFullUrl(mFallbackMode);
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public Date getStopTime() {
        return mStopTime;
    }

    public void setSeekTimeMs(long timeMs) {
        // Negative values are stored as 0; for example, -500 becomes 0.
        mSeekTimeMs = timeMs < 0 ? 0 : timeMs;
    }

    public long getSeekTimeMs() {
        // The value is clamped again because subclasses can write mSeekTimeMs directly.
        return mSeekTimeMs < 0 ? 0 : mSeekTimeMs;
    }

    protected boolean isFallbackMode() {
        return mFallbackMode;
    }

    void enterFallbackMode() {
        mFallbackMode = true;
    }

    boolean isNeedCheckFallback() {
        // This becomes false once fallback mode is entered, so each config tries its fallback URL
        // at most once.
        return needToTryFallback() && !mFallbackMode;
    }

    public void setReverse(boolean reverse) {
        mIsReverse = reverse;
    }

    public boolean isReverse() {
        return mIsReverse;
    }

    public int getMode() {
        return (!isLiveView()) ? MPM_PLAYBACK : MPM_LIVEVIEW;
    }

}
