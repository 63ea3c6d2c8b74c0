/*
 * Edits motion-detection settings: an on/off switch plus sensitivity and threshold values. The
 * activity owns those three values. They come from the launch intent, or from saved state after
 * recreation. The nested fragment reads them when its view is built and writes them back through
 * the setters on every switch or seek-bar change. Leaving by up or back sets an OK result holding
 * the enabled flag, and holding sensitivity and threshold only while detection is on.
 */
package com.zalvono.livecam.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.BaseActivity;
import com.zalvono.livecam.fragment.EvtDetSettingsFragment;

public class EventMotionDetectionActivity extends BaseActivity {

	/**
	 * These keys serve for the incoming extras, the saved state and the returned result alike.
	 */
	public final static String EXTRA_DETECTION_ENABLED = "ENABLED";
    public final static String EXTRA_SENSITIVITY = "SENSITIVITY";
    public final static String EXTRA_THRESHOLD = "THRESHOLD";

    private EvtDetMotSettingsFragment mFragment;
	private boolean mDetectionEnabled = false;
	private int mSensitivity = 0;
	private int mThreshold = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_template);

		Intent intent = getIntent();
		mDetectionEnabled = intent.getBooleanExtra(EXTRA_DETECTION_ENABLED, false);
		mSensitivity = intent.getIntExtra(EXTRA_SENSITIVITY, 0);
        mThreshold = intent.getIntExtra(EXTRA_THRESHOLD, 0);
		// Saved values override the intent; each falls back to the intent value if it is missing.
		if (savedInstanceState != null) {
			mDetectionEnabled = savedInstanceState.getBoolean(EXTRA_DETECTION_ENABLED, mDetectionEnabled);
			mSensitivity = savedInstanceState.getInt(EXTRA_SENSITIVITY, mSensitivity);
			mThreshold = savedInstanceState.getInt(EXTRA_THRESHOLD, mThreshold);
		}

		/* Set up fragment to show motion detection setting */
		mFragment = new EvtDetMotSettingsFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, mFragment).commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_DETECTION_ENABLED, mDetectionEnabled);
		outState.putInt(EXTRA_SENSITIVITY, mSensitivity);
		outState.putInt(EXTRA_THRESHOLD, mThreshold);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
            case android.R.id.home:
                // Up writes the result into the launching intent itself before finishing.
                prepareResult(getIntent());
                finish();
                return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		Intent resultIntent = new Intent();
		prepareResult(resultIntent);
		super.onBackPressed();
	}

	private void prepareResult(Intent resultIntent) {
		resultIntent.putExtra(EXTRA_DETECTION_ENABLED, mDetectionEnabled);
		// When detection is off, the caller gets only the flag; for example, enabled=false with
		// sensitivity 40 returns just ENABLED=false.
		if (mDetectionEnabled) {
            resultIntent.putExtra(EXTRA_SENSITIVITY, mSensitivity);
            resultIntent.putExtra(EXTRA_THRESHOLD, mThreshold);
		}
		setResult(Activity.RESULT_OK, resultIntent);
	}

	public void setDetectionEnabled(boolean enabled) {
		mDetectionEnabled = enabled;
	}

	public boolean getDetectionEnabled() {
		return mDetectionEnabled;
	}

	public void setSensitivity(int sensitivity) {
		mSensitivity = sensitivity;
	}

	public int getSensitivity() {
		return mSensitivity;
	}

	public void setThreshold(int threshold) {
        mThreshold = threshold;
    }

    public int getThreshold() {
        return mThreshold;
	}

	/**
	 * Settings UI bound to the hosting activity: it pulls the initial values from it and pushes
	 * every change back into it.
	 */
	public static class EvtDetMotSettingsFragment extends EvtDetSettingsFragment {
		public EvtDetMotSettingsFragment() {
			super();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// The base class builds the view first, so initUI has widgets to fill.
			View v = super.onCreateView(inflater, container, savedInstanceState);

			// This fragment works only inside EventMotionDetectionActivity, since any other host
			// fails the cast. The fields must be filled from the intent or saved state before this runs, which
			// onCreate ensures.
			EventMotionDetectionActivity activity = (EventMotionDetectionActivity) getActivity();
			initUI(activity.getDetectionEnabled(), activity.getSensitivity(), activity.getThreshold());

			return v;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The base handling runs first; then the new state is mirrored into the activity,
			// which builds the result.
			super.onCheckedChanged(buttonView, isChecked);
            ((EventMotionDetectionActivity) getActivity()).setDetectionEnabled(isChecked);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			super.onProgressChanged(bar, progress, fromUser);
			// The activity stores the refined value, not the raw seek-bar position.
			int refinedProgress = getRefinedProgress(progress);
			// Changes from any other seek bar are not copied to the activity.
			switch (bar.getId()) {
				case R.id.bar_sens:
                    ((EventMotionDetectionActivity) getActivity()).setSensitivity(refinedProgress);
					break;
				case R.id.bar_thresh:
                    ((EventMotionDetectionActivity) getActivity()).setThreshold(refinedProgress);
					break;
			}
		}
	}
}
