/*
 * A preference screen with a switch for rotating recordings by days and a text field for the
 * number of days. The values arrive through setArguments, are overridden by saved state when
 * present, and are applied to the two preferences in initPreference. Change listeners keep
 * mRotateEnabled and mDays current. The hosting activity reads them through isRotateEnabled and
 * getRotateDays to build its result. The days field is shown only while the switch is on.
 */
package com.zalvono.livecam.camera;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.zalvono.livecam.R;
import com.zalvono.livecam.ui.InlineEditTextPreference;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;

public class RecordingRotatedByDaysSettingsFragment extends PreferenceFragmentCompat {
	/**
	 * These keys are used both for arguments and for the saved instance state.
	 */
	public static final String ARG_ROTATE_ENABLED = "ENABLED";
	public static final String ARG_ROTATE_DAYS = "DAYS";

	private SwitchPreferenceCompat mIsRotatedByDaysPreference = null;
	private InlineEditTextPreference mRotateDaysPreference = null;

	private boolean mRotateEnabled = false;
	private int mDays = 0;

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mRotateEnabled = args.getBoolean(ARG_ROTATE_ENABLED);
		mDays = args.getInt(ARG_ROTATE_DAYS);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The current edits are saved, so recreation restores what the user typed rather than the
		// original arguments.
		outState.putBoolean(ARG_ROTATE_ENABLED, mRotateEnabled);
		outState.putInt(ARG_ROTATE_DAYS, mDays);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Preferences must be inflated before initPreference can look them up by key.
		setPreferencesFromResource(R.xml.pref_camera_recording_rotated_by_days_settings, rootKey);
		// Saved state takes precedence over the argument values.
		if (savedInstanceState != null) {
			mRotateEnabled = savedInstanceState.getBoolean(ARG_ROTATE_ENABLED);
			mDays = savedInstanceState.getInt(ARG_ROTATE_DAYS);
		}
		initPreference();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A divider height of 0 hides the lines between preferences.
		setDividerHeight(0);
	}

	public boolean isRotateEnabled() {
		return mRotateEnabled;
	}
	public int getRotateDays() {
		return mDays;
	}

	private void initPreference() {
		mIsRotatedByDaysPreference = findPreference("rec_rotated_by_days_enabled");
		mIsRotatedByDaysPreference.setChecked(mRotateEnabled);
		if (mIsRotatedByDaysPreference != null) {
			// The listener refers to mRotateDaysPreference, which is assigned below; it only fires
			// on a later user change, after that assignment.
			mIsRotatedByDaysPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				mRotateEnabled = (Boolean) newValue;
				mRotateDaysPreference.setVisible(mRotateEnabled);
				return true;
			});
		}

		mRotateDaysPreference = findPreference("rec_rotate_days");
		if (mRotateDaysPreference != null) {
			// The title joins two strings, giving the form "<message> (<days label>)".
			mRotateDaysPreference.setTitle(String.format("%s (%s)", SynoUtils.getString(R.string.str_rotate_by_date_msg), SynoUtils.getString(R.string.str_rotate_days)));
			// The hint shows the allowed range 1 to PrefUtils.MAX_DAYS; this listener does not
			// enforce the range.
			mRotateDaysPreference.setHint(SynoUtils.formatSynoString(SynoUtils.getString(R.string.str_enter_between_msg), "1", Integer.toString(PrefUtils.MAX_DAYS)));
			mRotateDaysPreference.setText(Integer.toString(mDays));
			mRotateDaysPreference.setVisible(mRotateEnabled);
			mRotateDaysPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				String enteredText = (String) newValue;
				try {
					// Text such as "7" gives 7, while "" or "abc" gives -1; returning true accepts
					// the entry either way.
					mDays = Integer.parseInt(enteredText);
				} catch (NumberFormatException nfe) {
					mDays = -1;
				}
				return true;
			});
		}
	}
}
