/*
 * Plain stand-in for the crash-report part of the analytics service, which is not available to
 * this build: it collects nothing and sends nothing; it only keeps the enabled flag it is given.
 */
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics sInstance;
    private boolean mCollectionEnabled = true;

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

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }
}
