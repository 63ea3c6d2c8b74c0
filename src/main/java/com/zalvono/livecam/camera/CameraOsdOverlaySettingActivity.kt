/*
 * Hosts the OSD overlay settings screen and holds its working values: the enabled, date and time
 * flags, the overlay text and the position ordinal. The values come from the launching intent's
 * extras, or from the saved state after recreation. The hosted preference fragment reads and
 * writes these public fields directly. When the user leaves through Up or Back, the current values
 * are packed into a result intent with RESULT_OK, under the same keys the caller used.
 */
package com.zalvono.livecam.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.zalvono.livecam.R
import com.zalvono.livecam.activities.BaseActivity
import com.zalvono.livecam.fragment.CameraOsdOverlaySettingFragment
import com.zalvono.livecam.fragment.CameraOsdOverlaySettingFragment.OsdPosition

class CameraOsdOverlaySettingActivity : BaseActivity() {

    /**
     * The same keys name the incoming extras, the saved-state entries and the result extras, so a
     * caller reads back under the keys it sent.
     */
    companion object {
        const val EXTRA_OSD_OVERLAY_ENABLED = "ENABLED"
        const val EXTRA_DATE_ENABLED = "DATE_ENABLED"
        const val EXTRA_TIME_ENABLED = "TIME_ENABLED"
        const val EXTRA_TEXT = "TEXT"
        const val EXTRA_POSITION = "POSITION"
    }

    var fragment = CameraOsdOverlaySettingFragment()

    var isOsdOverlayEnabled = true
    var isDateEnabled = true
    var isTimeEnabled = true
    var text = ""
    /**
     * Stored as the OsdPosition ordinal, so TOP is 0 and BOTTOM is 1.
     */
    var position = OsdPosition.TOP.ordinal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_template)

        isOsdOverlayEnabled = intent.getBooleanExtra(EXTRA_OSD_OVERLAY_ENABLED, true)
        isDateEnabled = intent.getBooleanExtra(EXTRA_DATE_ENABLED, true)
        isTimeEnabled = intent.getBooleanExtra(EXTRA_TIME_ENABLED, true)
        text = intent.getStringExtra(EXTRA_TEXT) ?: ""
        position = intent.getIntExtra(EXTRA_POSITION, OsdPosition.TOP.ordinal)
        // Saved state wins over the intent, so edits made before a rotation survive instead of
        // resetting to what the caller passed.
        if (savedInstanceState != null) {
            isOsdOverlayEnabled = savedInstanceState.getBoolean(EXTRA_OSD_OVERLAY_ENABLED, true)
            isDateEnabled = savedInstanceState.getBoolean(EXTRA_DATE_ENABLED, true)
            isTimeEnabled = savedInstanceState.getBoolean(EXTRA_TIME_ENABLED, true)
            text = savedInstanceState.getString(EXTRA_TEXT) ?: ""
            position = savedInstanceState.getInt(EXTRA_POSITION, OsdPosition.TOP.ordinal)
        }

        // The fields are filled before the fragment is attached, because its init copies them into
        // the preferences.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_OSD_OVERLAY_ENABLED, isOsdOverlayEnabled)
        outState.putBoolean(EXTRA_DATE_ENABLED, isDateEnabled)
        outState.putBoolean(EXTRA_TIME_ENABLED, isTimeEnabled)
        outState.putString(EXTRA_TEXT, text)
        outState.putInt(EXTRA_POSITION, position)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up reuses the launching intent, so any extras it was started with stay in the
                // result alongside the ones added here.
                prepareResult(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        prepareResult(Intent())
        super.onBackPressed()
    }

    // Only the enabled flag is returned when the overlay is switched off
    private fun prepareResult(intent: Intent) {
        intent.putExtra(EXTRA_OSD_OVERLAY_ENABLED, isOsdOverlayEnabled)
        if (isOsdOverlayEnabled) {
            intent.putExtra(EXTRA_DATE_ENABLED, isDateEnabled)
            intent.putExtra(EXTRA_TIME_ENABLED, isTimeEnabled)
            intent.putExtra(EXTRA_TEXT, text)
            intent.putExtra(EXTRA_POSITION, position)
        }
        setResult(Activity.RESULT_OK, intent)
    }
}
