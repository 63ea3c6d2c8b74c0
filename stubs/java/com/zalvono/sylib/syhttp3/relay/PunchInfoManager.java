package com.zalvono.sylib.syhttp3.relay;

public class PunchInfoManager {
    private static final PunchInfoManager sInstance = new PunchInfoManager();

    public static PunchInfoManager getInstance() {
        return sInstance;
    }

    /**
     * Stops hole punching in progress: none is ever started here.
     */
    public void stopAll() {
    }
}
