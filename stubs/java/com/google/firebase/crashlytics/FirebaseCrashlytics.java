/*
 * Plain stand-in for the crash-report part of the analytics service, which is not available to
 * this build: it collects nothing and sends nothing.
 */
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics sInstance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    /**
     * No reports are ever kept, so there is nothing to delete.
     */
    public void deleteUnsentReports() {
    }

    /**
     * Nothing is collected either way.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
