/*
 * Plain stand-in for the analytics service, which is not available to this build: it collects
 * nothing and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Nothing is collected either way.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    /**
     * Drops the event.
     */
    public void logEvent(String name, Bundle params) {
    }
}
