/*
 * A preference screen for a rotate-by-days switch and a day-count field, which keeps its state in
 * fields that the host activity reads through isRotateDaysEnabled and getRotateDays. Values come
 * first from setArguments, are then overridden by saved state in onCreatePreferences, and
 * initPreference pushes them into the preferences. The change listeners write user edits back into
 * the fields.
 */
package com.zalvono.livecam.edge;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.zalvono.livecam.R;
import com.zalvono.livecam.ui.InlineEditTextPreference;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;

public class SeamlessRotatedByDaysSettingsFragment extends PreferenceFragmentCompat {

    /**
     * These initial values hold only until setArguments replaces them.
     */
    private boolean mRotateDaysOn = false;
    private int mRotateDays = 30;
    private boolean mNormalRotateOn = true;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        mNormalRotateOn = args.getBoolean(SeamlessSettingActivity.EXTRA_NORMAL_ROTATE_TIME_ENABLED);
        // Normal time rotation forces rotation by days on, e.g. normal=true and days=false give
        // mRotateDaysOn=true; absent keys read as false, and an absent day count reads as 0.
        mRotateDaysOn = mNormalRotateOn || args.getBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS_ENABLED);
        mRotateDays = args.getInt(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the two user-editable values are saved; mNormalRotateOn is taken from the arguments
        // alone.
        outState.putBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS_ENABLED, mRotateDaysOn);
        outState.putInt(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS, mRotateDays);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_seamless_rotate_by_days_settings, rootKey);
        // Saved state takes precedence over the argument values.
        if (savedInstanceState != null) {
            mRotateDaysOn = savedInstanceState.getBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS_ENABLED);
            mRotateDays = savedInstanceState.getInt(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS);
        }
        initPreference();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDividerHeight(0);
    }

    public boolean isRotateDaysEnabled() {
        return mRotateDaysOn;
    }

    public int getRotateDays() {
        return mRotateDays;
    }

    private void initPreference() {
        final InlineEditTextPreference inlineEditTextPreferenceDays = findPreference("rec_seamless_rotate_days");
        inlineEditTextPreferenceDays.setTitle(SynoUtils.getString(R.string.str_rotate_by_date_msg)
                + " (" + SynoUtils.getString(R.string.str_rotate_days) + ")");
        // The hint shows the range 1 to PrefUtils.MAX_DAYS; the change listener below stores
        // whatever integer parses, without checking it against that range.
        inlineEditTextPreferenceDays.setHint(SynoUtils.formatSynoString(
                SynoUtils.getString(R.string.str_enter_between_msg), "1", Integer.toString(PrefUtils.MAX_DAYS)));
        inlineEditTextPreferenceDays.setText(Integer.toString(mRotateDays));
        inlineEditTextPreferenceDays.setOnPreferenceChangeListener((preference, newValue) -> {
            String rotateDaysText = (String) newValue;
            try {
                int rotateDays = Integer.parseInt(rotateDaysText);
                mRotateDays = rotateDays;
            }
            catch (NumberFormatException e) {
                // Text that is not an integer, such as "" or "abc", stores -1; returning true
                // still accepts the typed text into the preference.
                mRotateDays = -1;
            }
            return true;
        });

        final SwitchPreferenceCompat switchPreferenceRotateDays = findPreference("rec_seamless_rotate_by_days_enabled");
        // With normal time rotation on, days rotation is already forced on, so the switch is
        // hidden and only the day field shows.
        switchPreferenceRotateDays.setVisible(!mNormalRotateOn);
        switchPreferenceRotateDays.setChecked(mRotateDaysOn);
        inlineEditTextPreferenceDays.setVisible(mRotateDaysOn);
        switchPreferenceRotateDays.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean rotateDays = (Boolean) newValue;
            mRotateDaysOn = rotateDays;
            // The day field follows the switch, so its visibility always matches mRotateDaysOn.
            inlineEditTextPreferenceDays.setVisible(rotateDays);
            return true;
        });
    }

}
