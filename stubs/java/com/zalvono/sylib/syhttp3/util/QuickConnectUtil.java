package com.zalvono.sylib.syhttp3.util;

public class QuickConnectUtil {
    /**
     * Turns the relay code's logging on or off. Relay ids are not resolved here (see RelayUtil), so
     * there is nothing to log.
     */
    public static void setEnableLog(boolean enable) {
    }
}
