/*
 * Top-level seamless recording settings screen that also defines the extra keys used by this
 * flow's activities and fragments. The launching intent's extras become SeamlessSettingFragment
 * arguments, and on exit the activity returns an OK result with the enabled flag and, only when
 * seamless recording is enabled, the days and size choices. Unlike the sub-screens, it keeps its
 * fragment across recreation through putFragment/getFragment and replaces the container with it on
 * every onCreate.
 */
package com.zalvono.livecam.edge;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.BaseActivity;

public class SeamlessSettingActivity extends BaseActivity {

    public static final String EXTRA_SEAMLESS_ENABLED = "ENABLED"; // boolean
    public static final String EXTRA_SEAMLESS_ROTATE_DAYS_ENABLED = "ROTATE_BY_DAYS"; // boolean
    public static final String EXTRA_SEAMLESS_ROTATE_SIZE_ENABLED = "ROTATE_BY_SIZE"; // boolean
    public static final String EXTRA_SEAMLESS_ROTATE_DAYS = "DAYS"; // int
    public static final String EXTRA_SEAMLESS_ROTATE_SIZE = "SIZE"; // int
    public static final String EXTRA_SEAMLESS_STORAGE_QUOTA = "QUOTA"; // int
    /**
     * The NORMAL_* keys are only read from the launching intent and passed to the fragment;
     * prepareResult never writes them.
     */
    public static final String EXTRA_NORMAL_ROTATE_TIME_ENABLED = "NORMAL_ROTATE_BY_TIME"; // boolean
    public static final String EXTRA_NORMAL_ROTATE_SIZE_ENABLED = "NORMAL_ROTATE_BY_SIZE"; // boolean
    public static final String EXTRA_NORMAL_ROTATE_TIME = "NORMAL_TIME"; // int
    public static final String EXTRA_NORMAL_ROTATE_SIZE = "NORMAL_SIZE"; // int
    /**
     * Saved-state key under which onSaveInstanceState stores the fragment reference for onCreate
     * to read back.
     */
    private static final String STATE_FRAGMENT = "fragment";

    private SeamlessSettingFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_template);
        if (savedInstanceState != null) {
            // A restored fragment keeps its edited values; either branch ends in the replace
            // below, so the container always shows mFragment.
            mFragment = (SeamlessSettingFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, STATE_FRAGMENT);
        }
        else {
            Intent intent = getIntent();
            // When extras are missing, the defaults are seamless on, days rotation off at 30, size
            // rotation on at 10, both normal rotations on, and normal time and size at 0.
            boolean recorderSeamlessEnabled = intent.getBooleanExtra(EXTRA_SEAMLESS_ENABLED, true);
            boolean rotateByDays = intent.getBooleanExtra(EXTRA_SEAMLESS_ROTATE_DAYS_ENABLED, false);
            boolean rotateBySize = intent.getBooleanExtra(EXTRA_SEAMLESS_ROTATE_SIZE_ENABLED, true);
            int daysAmount = intent.getIntExtra(EXTRA_SEAMLESS_ROTATE_DAYS, 30);
            int sizeAmount = intent.getIntExtra(EXTRA_SEAMLESS_ROTATE_SIZE, 10);
            boolean normalRotateByTime = intent.getBooleanExtra(EXTRA_NORMAL_ROTATE_TIME_ENABLED, true);
            boolean normalRotateBySize = intent.getBooleanExtra(EXTRA_NORMAL_ROTATE_SIZE_ENABLED, true);
            int normalTime = intent.getIntExtra(EXTRA_NORMAL_ROTATE_TIME, 0);
            int normalSize = intent.getIntExtra(EXTRA_NORMAL_ROTATE_SIZE, 0);

            mFragment = new SeamlessSettingFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ENABLED, recorderSeamlessEnabled);
            bundle.putBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS_ENABLED, rotateByDays);
            bundle.putBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE_ENABLED, rotateBySize);
            bundle.putInt(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS, daysAmount);
            bundle.putInt(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE, sizeAmount);
            bundle.putBoolean(SeamlessSettingActivity.EXTRA_NORMAL_ROTATE_TIME_ENABLED, normalRotateByTime);
            bundle.putBoolean(SeamlessSettingActivity.EXTRA_NORMAL_ROTATE_SIZE_ENABLED, normalRotateBySize);
            bundle.putInt(SeamlessSettingActivity.EXTRA_NORMAL_ROTATE_TIME, normalTime);
            bundle.putInt(SeamlessSettingActivity.EXTRA_NORMAL_ROTATE_SIZE, normalSize);
            mFragment.setArguments(bundle);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // left arrow
                // The up arrow reuses the launching intent, so extras not overwritten in
                // prepareResult, such as an earlier DAYS value or the NORMAL_* keys, stay in the
                // result; back press sends only the new keys.
                prepareResult(getIntent());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        prepareResult(new Intent());
        super.onBackPressed();
    }

    /**
     * The values are nested: with seamless off only ENABLED is sent, and each amount is sent only
     * when its own switch is on, e.g. enabled, days off, size on at 10 gives ENABLED=true,
     * ROTATE_BY_DAYS=false, ROTATE_BY_SIZE=true, SIZE=10.
     */
    private void prepareResult(Intent data) {
        boolean isSeamlessEnabled = mFragment.isSeamlessEnabled();
        data.putExtra(EXTRA_SEAMLESS_ENABLED, isSeamlessEnabled);
        if (isSeamlessEnabled) {
            // rotate by days
            boolean rotateByDays = mFragment.isRotateDaysEnabled();
            data.putExtra(EXTRA_SEAMLESS_ROTATE_DAYS_ENABLED, rotateByDays);
            if (rotateByDays) {
                data.putExtra(EXTRA_SEAMLESS_ROTATE_DAYS, mFragment.getRotateDays());
            }

            // rotate by size
            boolean rotateBySize = mFragment.isRotateSizeEnabled();
            data.putExtra(EXTRA_SEAMLESS_ROTATE_SIZE_ENABLED, rotateBySize);
            if (rotateBySize) {
                data.putExtra(EXTRA_SEAMLESS_ROTATE_SIZE, mFragment.getRotateSize());
            }
        }
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Runs after super so the fragment reference is stored under STATE_FRAGMENT, where
        // onCreate's getFragment looks for it.
        super.onSaveInstanceState(outState);
        // Save the fragment's instance
        getSupportFragmentManager().putFragment(outState, STATE_FRAGMENT, mFragment);
    }

}
