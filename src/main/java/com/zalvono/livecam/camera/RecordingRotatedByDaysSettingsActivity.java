/*
 * Lets the user turn day-based rotation of recordings on or off and set the day count. Initial
 * values come from the launch intent and are handed to a RecordingRotatedByDaysSettingsFragment as
 * arguments. On leaving, the fragment's current values become an OK result. After recreation, the
 * fragment already in the container is reused so that its own saved state is kept.
 */
package com.zalvono.livecam.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.BaseActivity;

public class RecordingRotatedByDaysSettingsActivity extends BaseActivity {
	public final static String EXTRA_ROTATE_ENABLED = "ENABLED";
	public final static String EXTRA_ROTATE_DAYS = "DAYS";

	private RecordingRotatedByDaysSettingsFragment mFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_template);

		// Read on every create, but used only when a new fragment has to be made.
		Intent intent = getIntent();
		boolean rotateEnabled = intent.getBooleanExtra(EXTRA_ROTATE_ENABLED, false);
		int rotateDays = intent.getIntExtra(EXTRA_ROTATE_DAYS, 0);

		// On recreation the restored fragment is reused; returning early keeps the intent values
		// from overwriting its saved state.
		if (savedInstanceState != null) {
			mFragment = (RecordingRotatedByDaysSettingsFragment) getSupportFragmentManager()
					.findFragmentById(R.id.container);
			if (mFragment != null) {
				return;
			}
		}

		/* Set up fragment to show recording settings */
		mFragment = new RecordingRotatedByDaysSettingsFragment();
		// The argument keys are the fragment's constants, which copy these values into its fields.
		Bundle args = new Bundle();
		args.putBoolean(RecordingRotatedByDaysSettingsFragment.ARG_ROTATE_ENABLED, rotateEnabled);
		args.putInt(RecordingRotatedByDaysSettingsFragment.ARG_ROTATE_DAYS, rotateDays);
		mFragment.setArguments(args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, mFragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// Up reuses the launching intent as the result before finishing.
			prepareResult(getIntent());
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed so it is in place when the activity
		// finishes.
		Intent resultIntent = new Intent();
		prepareResult(resultIntent);
		super.onBackPressed();
	}

	private void prepareResult(Intent resultIntent) {
		// Values are read from the fragment at exit time, so they reflect the user's last edits,
		// including -1 for unparseable text.
		boolean rotateEnabled = mFragment.isRotateEnabled();
		resultIntent.putExtra(EXTRA_ROTATE_ENABLED, rotateEnabled);
		// The day count is returned only while rotation is enabled.
		if (rotateEnabled) {
			resultIntent.putExtra(EXTRA_ROTATE_DAYS, mFragment.getRotateDays());
		}
		setResult(Activity.RESULT_OK, resultIntent);
	}
}
