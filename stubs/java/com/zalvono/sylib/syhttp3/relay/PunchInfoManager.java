// Stand-in for the relay service's hole punching, which it never starts.
package com.zalvono.sylib.syhttp3.relay;

public class PunchInfoManager {
    private static final PunchInfoManager sInstance = new PunchInfoManager();

    public static PunchInfoManager getInstance() {
        return sInstance;
    }

    /**
     * Stops hole punching in progress; there is none.
     */
    public void stopAll() {
    }
}
