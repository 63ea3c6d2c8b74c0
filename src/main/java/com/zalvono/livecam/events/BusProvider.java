/*
 * Wraps one static Otto Bus built with ThreadEnforcer.ANY, so any thread may post events or
 * register subscribers, and every caller goes through the same instance.
 */
package com.zalvono.livecam.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Provides global access to a single shared event bus.
 */
public class BusProvider {
    private static final Bus sBus = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    public static void post(final Object obj) {
        sBus.post(obj);
    }

    public static void register(final Object obj) {
        sBus.register(obj);
    }

    public static void unregister(final Object obj) {
        sBus.unregister(obj);
    }
}
