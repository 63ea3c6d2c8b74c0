package com.zalvono.sylib.history;

/**
 * One login: server host and port, account, password and whether HTTPS is used.
 */
public class HistoryRecord {
    private final String mHost;
    private final String mAccount;
    private final int mPort;
    private String mPassword;
    private final boolean mHttps;

    /**
     * Callers pass an empty text as the third argument; it is not kept.
     */
    public HistoryRecord(String host, String account, String emptyText, int port, String password, boolean https) {
        mHost = host;
        mAccount = account;
        mPort = port;
        mPassword = password;
        mHttps = https;
    }

    /**
     * The host only.
     */
    public String getAddress() {
        return mHost;
    }

    /**
     * "host:port" ("[v6]:port" for an IPv6 host), which SynoURL.composeValidURL reads back.
     */
    public String getDisplayAddress() {
        String host = mHost.indexOf(':') >= 0 ? "[" + mHost + "]" : mHost;
        return mPort > 0 ? host + ":" + mPort : host;
    }

    public int getPort() {
        return mPort;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean isHttps() {
        return mHttps;
    }
}
