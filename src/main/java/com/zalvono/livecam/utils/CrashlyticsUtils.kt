/*
 * Switches crash report collection on or off, and deletes any unsent reports before collection is
 * enabled.
 */
package com.zalvono.livecam.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticsUtils {
    private val crashlytics by lazy { FirebaseCrashlytics.getInstance() }

    fun enable(enabled: Boolean) {
        if (enabled) crashlytics.deleteUnsentReports()
        crashlytics.setCrashlyticsCollectionEnabled(enabled)
    }
}
