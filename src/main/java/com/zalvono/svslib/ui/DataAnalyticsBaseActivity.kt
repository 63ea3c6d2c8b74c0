/*
 * Shows a settings screen where the user turns analytics sharing on or off. onCreate sets up the
 * toolbar and inflates the settings layout into the container once. onResume reruns initLayout, so
 * the switch, title and description are rebuilt from the stored preference each time the screen
 * returns. Subclasses override getAppName to name the app in the title, and onSettingChanged to
 * react after the preference flips.
 */
package com.zalvono.svslib.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.zalvono.svslib.core.util.SVSPrefUtils
import com.zalvono.svslib.core.util.SVSUtils

open class DataAnalyticsBaseActivity : AppCompatActivity() {
    companion object {
        private const val PRIVACY_STATEMENT_URL = "http://shortlink.example/privacy"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        LayoutInflater.from(this).inflate(R.layout.data_analytics_settings, findViewById<FrameLayout>(R.id.container))
    }

    override fun onResume() {
        super.onResume()

        initLayout()
    }

    /**
     * Returns true for every item, so any menu item counts as handled. Only the home arrow enabled
     * in onCreate triggers back navigation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return true
    }

    /**
     * Inserted into the share_analytics title string by initLayout. Subclasses override it to show
     * their own app name.
     */
    open fun getAppName(): String = "Sample"

    /**
     * Hook called with the new value after the row click has already saved it. It does nothing
     * here.
     */
    open fun onSettingChanged(enabled: Boolean) {

    }

    private fun initLayout() {
        // The new value comes from the stored preference, not from the switch. For example, if the
        // preference is false, a click sets both the switch and the preference to true.
        findViewById<RelativeLayout>(R.id.data_analytics_layout).setOnClickListener {
            val enabled = !SVSPrefUtils.firebaseAnalyticsEnabled
            findViewById<Switch>(R.id.data_analytics_switch).isChecked = enabled
            SVSPrefUtils.firebaseAnalyticsEnabled = enabled
            onSettingChanged(enabled)
        }

        findViewById<TextView>(R.id.data_analytics_title).text = SVSUtils.getSynoString(R.string.share_analytics, getAppName())

        findViewById<Switch>(R.id.data_analytics_switch).isChecked = SVSPrefUtils.firebaseAnalyticsEnabled

        setDescription()
    }

    private fun setDescription() {
        val privacyText = SVSUtils.getString(R.string.privacy_statement)
        val privacySpan = SpannableString(privacyText)
        // The span covers the whole privacy text, from 0 to its length. It opens
        // PRIVACY_STATEMENT_URL with ACTION_VIEW and draws in the settings_header color.
        privacySpan.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_STATEMENT_URL)))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.settings_header)
            }
        }, 0, privacyText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.data_analytics_desc).also {
            // Without LinkMovementMethod, the TextView does not pass taps on to the ClickableSpan.
            it.movementMethod = LinkMovementMethod.getInstance()
        }.also {
            it.text = SVSUtils.getSynoString(R.string.share_analytics_desc, privacySpan)
        }.also {
            it.setHighlightColor(0x22000000)
        }
    }
}
