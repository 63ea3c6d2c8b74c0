package com.zalvono.lib.mdns;

/**
 * A service found over mDNS: where it answers.
 */
public class MDNSServiceInfo {
    private final String mHostAddress;
    private final int mPort;

    public MDNSServiceInfo(String hostAddress, int port) {
        mHostAddress = hostAddress;
        mPort = port;
    }

    public String getHostAddress() {
        return mHostAddress;
    }

    public int getPort() {
        return mPort;
    }
}
