// Stand-in for the relay service's client (relay ids, hole punching): its log switch.
package com.zalvono.sylib.syhttp3.util;

public class QuickConnectUtil {
    /**
     * Turns the relay code's logging on or off; the stand-in logs nothing.
     */
    public static void setEnableLog(boolean enable) {
    }
}
