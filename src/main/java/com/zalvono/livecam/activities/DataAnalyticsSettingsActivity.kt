/*
 * Settings screen that gives the shared analytics settings base its app name and applies the
 * user's analytics toggle.
 */
package com.zalvono.livecam.activities

import android.app.AlertDialog

import com.zalvono.livecam.R
import com.zalvono.livecam.models.FirebaseManager
import com.zalvono.svslib.ui.DataAnalyticsBaseActivity
import com.zalvono.sylib.gdpr.GDPRHelper

class DataAnalyticsSettingsActivity: DataAnalyticsBaseActivity() {

    override fun getAppName(): String {
        return "LiveCam"
    }

    override fun onSettingChanged(enabled: Boolean) {
        GDPRHelper.setFirebaseStatus(this, enabled)
        FirebaseManager.setAnalyticsEnabled(enabled)

        // Turning analytics off shows a notice dialog after both settings are saved, while turning
        // it on shows nothing.
        if (!enabled) {
            AlertDialog.Builder(this, R.style.Theme_GDPR_AlertDialog_Udc)
                    .setMessage(R.string.message_disable_firebase)
                    .setPositiveButton(R.string.str_ok, null)
                    .show()
        }
    }
}
