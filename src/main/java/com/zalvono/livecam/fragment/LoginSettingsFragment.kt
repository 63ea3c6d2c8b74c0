package com.zalvono.livecam.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.zalvono.livecam.R
import com.zalvono.livecam.models.FirebaseManager
import com.zalvono.svslib.core.util.SVSUtils
import java.util.Calendar

class LoginSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_login_settings)
        findPreference<Preference>("privacy_statement")?.run {
            val url = SVSUtils.getString(R.string.privacy_statement_link)
            intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
        }
        findPreference<Preference>("app_name")?.run {
            val calendar = Calendar.getInstance()
            summary = "© " + calendar[Calendar.YEAR] + " Example Corp."
        }
        findPreference<Preference>("version")?.run {
            summary = SVSUtils.appVersionString
        }
    }

    /**
     * The analytics summary is refreshed on every resume, so a change made on another screen shows
     * when the user returns.
     */
    override fun onResume() {
        super.onResume()
        findPreference<Preference>("firebase_data_analysis")?.run {
            summary = FirebaseManager.summary
        }
    }
}
