package com.zalvono.livecam.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceFragment
import com.zalvono.livecam.R
import com.zalvono.livecam.models.FirebaseManager
import com.zalvono.livecam.utils.SynoUtils
import com.zalvono.svslib.core.util.SVSUtils
import java.util.Calendar
import java.util.Date

class SettingsFragment : PreferenceFragment() {
    /**
     * Recomputed on each read from a Calendar set to the present moment.
     */
    private val currentYear: Int
        get() {
            val c = Calendar.getInstance()
            c.time = Date()
            return c[Calendar.YEAR]
        }

    @Suppress("deprecation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.pref_settings)
        // These lookups are not null-checked, so the keys must exist in pref_settings.
        findPreference("settings_version").summary = SVSUtils.appVersionString
        findPreference("privacy_statement").run {
            val url = SynoUtils.getString(R.string.privacy_statement_link)
            intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
        }
        findPreference("app_name").summary = "© $currentYear Example Corp."
    }

    override fun onResume() {
        super.onResume()
        findPreference("firebase_data_analysis")?.run {
            summary = FirebaseManager.summary
        }
    }
}
