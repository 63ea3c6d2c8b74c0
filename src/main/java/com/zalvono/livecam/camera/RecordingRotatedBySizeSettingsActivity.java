/*
 * Lets the user turn size-based rotation of recordings on or off and set the size. Enabled flag,
 * quota and size come from the launch intent and go to a RecordingRotatedBySizeSettingsFragment as
 * arguments; the quota serves only to show the allowed range. On leaving, an OK result carries the
 * enabled flag, plus the size while rotation is on; the quota is never returned. After recreation
 * the fragment found in the container is reused.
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

public class RecordingRotatedBySizeSettingsActivity extends BaseActivity {
	public final static String EXTRA_ROTATE_ENABLED = "ENABLED";
	public final static String EXTRA_QUOTA = "QUOTA";
	public final static String EXTRA_ROTATE_SIZE = "SIZE";

	private RecordingRotatedBySizeSettingsFragment mFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_template);

		Intent intent = getIntent();
		boolean rotateEnabled = intent.getBooleanExtra(EXTRA_ROTATE_ENABLED, false);
		// The quota is passed through to the fragment, which uses it as the upper bound shown in
		// the size hint.
		int quota = intent.getIntExtra(EXTRA_QUOTA, 0);
		int rotateSize = intent.getIntExtra(EXTRA_ROTATE_SIZE, 0);

		/* Set up fragment to show recording settings */
		if (savedInstanceState != null) {
			mFragment = (RecordingRotatedBySizeSettingsFragment) getSupportFragmentManager()
					.findFragmentById(R.id.container);
			return;
		}
		mFragment = new RecordingRotatedBySizeSettingsFragment();
		Bundle args = new Bundle();
		// These keys match the fragment's constants, which its setArguments reads.
		args.putBoolean(RecordingRotatedBySizeSettingsFragment.ARG_ROTATE_ENABLED, rotateEnabled);
		args.putInt(RecordingRotatedBySizeSettingsFragment.ARG_QUOTA, quota);
		args.putInt(RecordingRotatedBySizeSettingsFragment.ARG_ROTATE_SIZE, rotateSize);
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
			prepareResult(getIntent());
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		prepareResult(resultIntent);
		super.onBackPressed();
	}

	private void prepareResult(Intent resultIntent) {
		// Values come from the fragment at exit, so the result reflects the last edits; the size
		// is -1 if the text was not a number.
		boolean rotateEnabled = mFragment.isRotateEnabled();
		resultIntent.putExtra(EXTRA_ROTATE_ENABLED, rotateEnabled);
		// The size is returned only when rotation is enabled.
		if (rotateEnabled) {
			resultIntent.putExtra(EXTRA_ROTATE_SIZE, mFragment.getRotateSize());
		}
		setResult(Activity.RESULT_OK, resultIntent);
	}
}
