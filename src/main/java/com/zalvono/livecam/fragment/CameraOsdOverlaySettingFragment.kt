/*
 * Shows the OSD overlay settings as preferences and keeps them in step with the hosting
 * CameraOsdOverlaySettingActivity and an OsdPreviewPreference. When the preferences are created,
 * each one is loaded from the activity's fields. Each change listener writes the new value back to
 * the activity and to the preview, so the activity can later return the values as a result. The
 * master switch shows or hides the dependent preferences, the text preference is capped at a fixed
 * length, and the position list is built from the OsdPosition enum.
 */
package com.zalvono.livecam.fragment

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.zalvono.livecam.R
import com.zalvono.livecam.camera.CameraOsdOverlaySettingActivity
import com.zalvono.livecam.ui.InlineEditTextPreference
import com.zalvono.livecam.ui.OsdPreviewPreference
import com.zalvono.svslib.core.util.Common
import com.zalvono.svslib.core.util.SVSUtils

class CameraOsdOverlaySettingFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Maximum overlay text length, passed to the text field and shown in its summary.
         */
        private const val OSD_TEXT_LIMIT_LENGTH = 40
    }

    /**
     * Each position carries the string resource used as its label, and its ordinal is what the
     * activity stores and the list uses as entry value.
     */
    enum class OsdPosition(val stringId: Int) {
        TOP(R.string.str_osd_param_top),
        BOTTOM(R.string.str_osd_param_bottom);

        companion object {
            fun get(value: Int): OsdPosition {
                return Common.getEnum(value, TOP) as OsdPosition
            }
        }
    }

    // Preferences that are only shown while the overlay is enabled
    private val dependEnablePrefList = ArrayList<Preference>()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_osd_overlay_settings)
        init()
    }

    fun init() {
        // Without the hosting activity or the preview there is nothing to bind, so init returns
        // without doing anything.
        val activity = activity as? CameraOsdOverlaySettingActivity ?: return
        val preview = findPreference<Preference>("osd_preview") as? OsdPreviewPreference ?: return

        // Cleared first so a repeated call to init does not add the same preferences twice.
        dependEnablePrefList.clear()
        arrayOf("osd_preview_category", "osd_settings_category", "osd_position").forEach {
            findPreference<Preference>(it)?.let { preference -> dependEnablePrefList.add(preference) }
        }

        dependEnablePrefList.forEach { it.isVisible = activity.isOsdOverlayEnabled }

        findPreference<Preference>("osd_overlay_enable")?.let { _preference ->
            val preference = _preference as? SwitchPreference
            preference?.let {
                it.isChecked = activity.isOsdOverlayEnabled
                it.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                        // Returning true lets the switch save its new state, and the dependent
                        // sections appear or disappear at once.
                        activity.isOsdOverlayEnabled = newValue as Boolean
                        dependEnablePrefList.forEach { depPref -> depPref.isVisible = newValue }
                        return true
                    }
                }
            }
        }

        findPreference<Preference>("date_enable")?.let { _preference ->
            val preference = _preference as? CheckBoxPreference
            preference?.let {
                it.isChecked = activity.isDateEnabled
                // The preview is seeded from the stored flag so it matches the checkbox before any
                // change.
                preview.isShowDate = activity.isDateEnabled
                it.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                        activity.isDateEnabled = newValue as Boolean
                        preview.isShowDate = newValue
                        return true
                    }
                }
            }
        }

        findPreference<Preference>("time_enable")?.let { _preference ->
            val preference = _preference as? CheckBoxPreference
            preference?.let {
                it.isChecked = activity.isTimeEnabled
                preview.isShowTime = activity.isTimeEnabled
                it.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                        activity.isTimeEnabled = newValue as Boolean
                        preview.isShowTime = newValue
                        return true
                    }
                }
            }
        }


        findPreference<Preference>("edit_text")?.let { _preference ->
            val preference = _preference as? InlineEditTextPreference
            preference?.let {
                it.text = activity.text
                preview.previewText = activity.text
                it.summary = SVSUtils.getSynoString(R.string.str_osd_text_limit, "$OSD_TEXT_LIMIT_LENGTH")
                it.setMaxLen(OSD_TEXT_LIMIT_LENGTH)

                it.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                        // Changes are taken only while the field is visible, and an unchanged text
                        // skips the preview update; returning true accepts the value either way.
                        if (it.isVisible) {
                            (newValue as String).let {
                                if (it != activity.text) {
                                    activity.text = it
                                    preview.previewText = it
                                }
                            }
                        }
                        return true
                    }
                }
            }
        }


        findPreference<Preference>("osd_position")?.let { _preference ->
            val preference = _preference as? ListPreference
            preference?.let {
                // Entry values are ordinal strings, here "0" and "1", and the entries map each one
                // back through OsdPosition.get to its label, so "0" gets TOP's str_osd_param_top.
                it.entryValues = OsdPosition.values().map { position -> position.ordinal.toString() }.toTypedArray()
                it.entries = it.entryValues.map { entryValue ->
                    SVSUtils.getString(OsdPosition.get(entryValue.toString().toInt()).stringId)
                }.toTypedArray()

                // For example, a stored position of 1 selects "1", points the preview at BOTTOM
                // and sets the summary to BOTTOM's label.
                it.value = activity.position.toString()
                preview.position = OsdPosition.get(activity.position)

                val value = it.value
                it.summary = SVSUtils.getString(OsdPosition.get(value.toInt()).stringId)

                it.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                        // The list hands over the chosen entry value as a String, which is parsed
                        // back to the ordinal for the summary, the activity and the preview.
                        newValue as String
                        it.summary = SVSUtils.getString(OsdPosition.get(newValue.toInt()).stringId)
                        activity.position = newValue.toInt()
                        preview.position = OsdPosition.get(newValue.toInt())
                        return true
                    }
                }
            }
        }
    }
}
