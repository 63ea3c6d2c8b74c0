/*
 * A preference screen with a switch for rotating recordings by size and a text field for the size.
 * Enabled flag, size and quota arrive through setArguments. Saved state, when present, overrides
 * enabled and size but not the quota. initPreference then applies these values to the switch and
 * the field and attaches listeners that keep the fields current. The hosting activity reads
 * isRotateEnabled and getRotateSize to build its result. The size field is visible only while the
 * switch is on.
 */
package com.zalvono.livecam.camera;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.zalvono.livecam.R;
import com.zalvono.livecam.ui.InlineEditTextPreference;
import com.zalvono.livecam.utils.SynoUtils;

public class RecordingRotatedBySizeSettingsFragment extends PreferenceFragmentCompat {
	public static final String ARG_ROTATE_ENABLED = "ENABLED";
	public static final String ARG_QUOTA = "QUOTA";
	public static final String ARG_ROTATE_SIZE = "SIZE";

	private SwitchPreferenceCompat mIsRotatedBySizePreference = null;
	private InlineEditTextPreference mRotateSizePreference = null;

	/**
	 * The quota only bounds the hint text; it is not checked against the entered size here.
	 */
	private boolean mRotateEnabled = false;
	private int mQuota = 0;
	private int mRotateSize = 0;

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mRotateEnabled = args.getBoolean(ARG_ROTATE_ENABLED);
		mQuota = args.getInt(ARG_QUOTA);
		mRotateSize = args.getInt(ARG_ROTATE_SIZE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(ARG_ROTATE_ENABLED, mRotateEnabled);
		// Only enabled and size are saved; the quota comes solely from the arguments.
		outState.putInt(ARG_ROTATE_SIZE, mRotateSize);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Preferences must be inflated before initPreference can find them by key.
		setPreferencesFromResource(R.xml.pref_camera_recording_rotated_by_size_settings, rootKey);
		// Saved state takes precedence over the argument values.
		if (savedInstanceState != null) {
			mRotateEnabled = savedInstanceState.getBoolean(ARG_ROTATE_ENABLED);
			mRotateSize = savedInstanceState.getInt(ARG_ROTATE_SIZE);
		}
		initPreference();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A divider height of 0 removes the lines between preferences.
		setDividerHeight(0);
	}

	public boolean isRotateEnabled() {
		return mRotateEnabled;
	}
	public int getRotateSize() {
		return mRotateSize;
	}

	private void initPreference() {
        mIsRotatedBySizePreference = findPreference("rec_rotated_by_size_enabled");
        mIsRotatedBySizePreference.setChecked(mRotateEnabled);
		if (mIsRotatedBySizePreference != null) {
			mIsRotatedBySizePreference.setOnPreferenceChangeListener((preference, newValue) -> {
				// This listener uses mRotateSizePreference, which is assigned below; it runs only
				// on later user changes.
				mRotateEnabled = (Boolean) newValue;
				mRotateSizePreference.setVisible(mRotateEnabled);
				return true;
			});
		}

		mRotateSizePreference = findPreference("rec_rotate_size");
		if (mRotateSizePreference != null) {
			mRotateSizePreference.setTitle(SynoUtils.getString(R.string.str_rotate_by_size_msg));
			// The hint shows the range from 1 to the quota; for example, quota 500 yields the
			// bounds "1" and "500".
			mRotateSizePreference.setHint(SynoUtils.formatSynoString(SynoUtils.getString(R.string.str_enter_between_msg), "1", Integer.toString(mQuota)));
			mRotateSizePreference.setText(Integer.toString(mRotateSize));
			mRotateSizePreference.setVisible(mRotateEnabled);
			mRotateSizePreference.setOnPreferenceChangeListener((preference, newValue) -> {
				String enteredText = (String) newValue;
				try {
					// Non-numeric text, including an empty entry, stores -1; the entry is accepted
					// either way.
					mRotateSize = Integer.parseInt(enteredText);
				} catch (NumberFormatException nfe) {
					mRotateSize = -1;
				}
				return true;
			});
		}
	}
}
