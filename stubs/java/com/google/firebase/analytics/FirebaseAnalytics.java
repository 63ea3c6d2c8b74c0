/*
 * Plain stand-in for the analytics service, which is not available to this build: it collects
 * nothing and sends nothing; it only keeps the enabled flag it is given.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;
    private boolean mCollectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    /**
     * Drops the event.
     */
    public void logEvent(String name, Bundle params) {
    }
}
