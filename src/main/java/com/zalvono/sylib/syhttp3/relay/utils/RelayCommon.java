/*
 * Case-insensitive; a null protocol gives false rather than throwing.
 */
package com.zalvono.sylib.syhttp3.relay.utils;

public class RelayCommon {
    public static boolean isHttps(String protocol) {
        return "https".equalsIgnoreCase(protocol);
    }
}
