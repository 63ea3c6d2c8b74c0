/*
 * Hosts SeamlessRotatedBySizeSettingsFragment, seeding it from the launching intent's extras and
 * returning its rotate-by-size choice as an OK result. The storage quota is passed in only to
 * bound the size hint and is never returned.
 */
package com.zalvono.livecam.edge;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.BaseActivity;

public class SeamlessRotatedBySizeSettingsActivity extends BaseActivity {

    private SeamlessRotatedBySizeSettingsFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_template);
        Intent intent = getIntent();
        boolean rotateBySize = intent.getBooleanExtra(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE_ENABLED, false);
        // When extras are missing, the defaults are size rotation off, size 30, quota 1 and normal
        // size rotation on.
        int rotateSize = intent.getIntExtra(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE, 30);
        int quota = intent.getIntExtra(SeamlessSettingActivity.EXTRA_SEAMLESS_STORAGE_QUOTA, 1);
        boolean normalRotateBySize = intent.getBooleanExtra(SeamlessSettingActivity.EXTRA_NORMAL_ROTATE_SIZE_ENABLED, true);

        // A fragment restored after recreation keeps the user's edits, so it is reused instead of
        // being rebuilt from the intent.
        if (savedInstanceState != null) {
            mFragment = (SeamlessRotatedBySizeSettingsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            if (mFragment != null) {
                return;
            }
        }
        mFragment = new SeamlessRotatedBySizeSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE_ENABLED, rotateBySize);
        bundle.putInt(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE, rotateSize);
        bundle.putInt(SeamlessSettingActivity.EXTRA_SEAMLESS_STORAGE_QUOTA, quota);
        bundle.putBoolean(SeamlessSettingActivity.EXTRA_NORMAL_ROTATE_SIZE_ENABLED, normalRotateBySize);
        mFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // left arrow
                // The up arrow returns the launching intent with its other extras, including
                // QUOTA; back press returns only the keys set in prepareResult.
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
     * SIZE is sent only when rotation by size is enabled, and it may be -1 if the field held text
     * that is not an integer.
     */
    private void prepareResult(Intent data) {
        boolean rotateBySize = mFragment.isRotateSizeEnabled();
        data.putExtra(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE_ENABLED, rotateBySize);
        if (rotateBySize) {
            data.putExtra(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE, mFragment.getRotateSize());
        }
        setResult(RESULT_OK, data);
    }

}
