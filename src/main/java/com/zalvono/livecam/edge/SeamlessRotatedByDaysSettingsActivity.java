/*
 * Hosts SeamlessRotatedByDaysSettingsFragment, seeding it from the launching intent's extras and
 * returning the fragment's rotate-by-days choice as an OK result. When extras are missing, the
 * defaults are disabled, 30 days and normal time rotation enabled.
 */
package com.zalvono.livecam.edge;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.BaseActivity;

public class SeamlessRotatedByDaysSettingsActivity extends BaseActivity {

    private SeamlessRotatedByDaysSettingsFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_template);
        Intent intent = getIntent();
        boolean rotateByDays = intent.getBooleanExtra(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS_ENABLED, false);
        int daysAmount = intent.getIntExtra(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS, 30);
        boolean normalRotateByTime = intent.getBooleanExtra(SeamlessSettingActivity.EXTRA_NORMAL_ROTATE_TIME_ENABLED, true);

        // After recreation the fragment manager has already restored the fragment with its edited
        // values, so it is reused; a new fragment built from intent values is made only when none
        // is found.
        if (savedInstanceState != null) {
            mFragment = (SeamlessRotatedByDaysSettingsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            if (mFragment != null) {
                return;
            }
        }
        mFragment = new SeamlessRotatedByDaysSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS_ENABLED, rotateByDays);
        bundle.putInt(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS, daysAmount);
        bundle.putBoolean(SeamlessSettingActivity.EXTRA_NORMAL_ROTATE_TIME_ENABLED, normalRotateByTime);
        mFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // left arrow
                // The up arrow writes into the launching intent itself, so its other extras go
                // back to the caller as well; back press uses a fresh Intent carrying only what
                // prepareResult adds.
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
     * The day count is added only when rotation by days is on, so the caller gets no DAYS extra
     * otherwise. The value may be -1 if the user's text did not parse.
     */
    private void prepareResult(Intent data) {
        boolean rotateByDays = mFragment.isRotateDaysEnabled();
        data.putExtra(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS_ENABLED, rotateByDays);
        if (rotateByDays) {
            data.putExtra(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_DAYS, mFragment.getRotateDays());
        }
        setResult(RESULT_OK, data);
    }

}
