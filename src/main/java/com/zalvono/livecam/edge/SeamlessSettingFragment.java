/*
 * Shows and edits seamless-recording options on a preference screen: an on/off switch, plus
 * rotate-by-days and rotate-by-size entries that each open their own settings activity. Starting
 * values arrive through setArguments, saved instance state overrides them in initPreference, and
 * the host reads the results back through the public getters. Each activity's result returns in
 * onActivityResult, which clamps the chosen limit and refreshes the summaries. The
 * normal-recording values only bound these limits; they are never edited or saved here.
 */
package com.zalvono.livecam.edge;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.svslib.core.util.SVSPkgVersionUtils;

public class SeamlessSettingFragment extends PreferenceFragmentCompat {
    /**
     * Request codes tell onActivityResult which settings activity returned, so it knows whether
     * the days or the size limit is being answered.
     */
    private static final int REQUEST_CODE_SEAMLESS_ROTATE_BY_DAYS = 101;
    private static final int REQUEST_CODE_SEAMLESS_ROTATE_BY_SIZE = 102;
    private boolean mSeamlessRecordingOn;
    private boolean mRotateDaysOn;
    private boolean mRotateSizeOn;
    /**
     * Kept in days; the summary shows it next to the days label.
     */
    private int mRotateDays;
    /**
     * Kept in GB: the summary appends " GB", and the value is compared with mStorageQuota, which
     * is also in GB.
     */
    private int mRotateSize;
    /**
     * Free external storage in GB. It is read once in initPreference, sent to the size activity as
     * QUOTA, and used as the upper bound when a size result is clamped.
     */
    private int mStorageQuota;

    //Normal recording
    private boolean mNormalRotateTimeOn;
    /**
     * The normal-recording values come only from the arguments. When their switch is on, each one
     * is an extra upper bound on the matching seamless limit.
     */
    private boolean mNormalRotateSizeOn;
    private int mNormalRotateTime;
    private int mNormalRotateSize;

    /**
     * Both are assigned in initPreference. updatePreferenceState dereferences them, so it must not
     * run before initPreference.
     */
    private Preference mRotateByDaysPreference;
    private Preference mRotateBySizePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_seamless_recording_settings, rootKey);
        // findPreference only works on the hierarchy inflated by setPreferencesFromResource, so
        // the inflate must come first.
        initPreference(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle seamlessArgs) {
        // The fields are filled here, so the arguments must be set before onCreatePreferences
        // runs. A missing key reads as false or 0.
        super.setArguments(seamlessArgs);

        //Get seamless settings
        mSeamlessRecordingOn = seamlessArgs.getBoolean("ENABLED");
        mRotateDaysOn = seamlessArgs.getBoolean("ROTATE_BY_DAYS");
        mRotateSizeOn = seamlessArgs.getBoolean("ROTATE_BY_SIZE");
        mRotateDays = seamlessArgs.getInt("DAYS");
        mRotateSize = seamlessArgs.getInt("SIZE");

        //Get normal recording settings
        mNormalRotateTimeOn = seamlessArgs.getBoolean("NORMAL_ROTATE_BY_TIME");
        mNormalRotateSizeOn = seamlessArgs.getBoolean("NORMAL_ROTATE_BY_SIZE");
        mNormalRotateTime = seamlessArgs.getInt("NORMAL_TIME");
        mNormalRotateSize = seamlessArgs.getInt("NORMAL_SIZE");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SEAMLESS_ROTATE_BY_DAYS:
                // The current field value is the fallback, so an absent extra leaves the setting
                // unchanged.
                mRotateDaysOn = data.getBooleanExtra("ROTATE_BY_DAYS", mRotateDaysOn);

                if(mRotateDaysOn) {
                    mRotateDays = data.getIntExtra("DAYS", mRotateDays);

                    // Validate rotate days
                    int newDays;
                    // Example, assuming MAX_DAYS is at least 30: normal rotation is on at 7 days
                    // and the user picks 30, so newDays = min(7, min(30, MAX_DAYS)) = 7. The
                    // dialog reports 7 and mRotateDays becomes 7.
                    if(mNormalRotateTimeOn) {
                        newDays = Math.min(mNormalRotateTime, Math.min(mRotateDays, PrefUtils.MAX_DAYS));
                    } else {
                        newDays = Math.min(mRotateDays, PrefUtils.MAX_DAYS);
                    }
                    // A floor of 1 ensures a zero or negative pick, or a zero normal limit, still
                    // yields at least one day.
                    newDays = Math.max(newDays, 1);

                    // The dialog appears only when clamping changed the value, and it tells the
                    // user which value was substituted.
                    if(newDays != mRotateDays) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.str_invalid_value)
                                .setMessage(SynoUtils.formatSynoString(SynoUtils.getString(R.string.str_invalid_value_msg),
                                        SynoUtils.getString(R.string.str_rotate_by_days),
                                        Integer.toString(newDays)))
                                .setPositiveButton(R.string.str_ok, null)
                                .create()
                                .show();

                        mRotateDays = newDays;
                    }
                }
                // Runs even when rotation was switched off, so the summary falls back to the
                // disabled text.
                updatePreferenceState();
                break;

            case REQUEST_CODE_SEAMLESS_ROTATE_BY_SIZE:
                mRotateSizeOn = data.getBooleanExtra("ROTATE_BY_SIZE", mRotateSizeOn);

                if(mRotateSizeOn) {
                    mRotateSize = data.getIntExtra("SIZE", mRotateSize);

                    // Validate rotate size
                    int newSize;
                    if(mNormalRotateSizeOn) {
                        // Example: quota 50 GB, normal size limit off, user picks 80, so newSize =
                        // min(80, 50) = 50. With normal limit 20 on, it becomes 20.
                        newSize = Math.min(mNormalRotateSize, Math.min(mRotateSize, mStorageQuota));
                    } else {
                        newSize = Math.min(mRotateSize, mStorageQuota);
                    }
                    // As with days, a quota of 0 or a zero pick still produces at least 1 GB.
                    newSize = Math.max(newSize, 1);

                    if(newSize != mRotateSize) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.str_invalid_value)
                                .setMessage(SynoUtils.formatSynoString(SynoUtils.getString(R.string.str_invalid_value_msg),
                                        SynoUtils.getString(R.string.str_rotate_by_size),
                                        Integer.toString(newSize)))
                                .setPositiveButton(R.string.str_ok, null)
                                .create()
                                .show();

                        mRotateSize = newSize;
                    }
                }
                updatePreferenceState();
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the seamless values are saved. The normal-recording values and the quota are not
        // written here, and the quota is re-read in initPreference anyway.
        outState.putBoolean("ENABLED", mSeamlessRecordingOn);
        outState.putBoolean("ROTATE_BY_DAYS", mRotateDaysOn);
        outState.putBoolean("ROTATE_BY_SIZE", mRotateSizeOn);
        outState.putInt("DAYS", mRotateDays);
        outState.putInt("SIZE", mRotateSize);

        super.onSaveInstanceState(outState);
    }

    public boolean isSeamlessEnabled() {
        return mSeamlessRecordingOn;
    }

    public boolean isRotateDaysEnabled() {
        return mRotateDaysOn;
    }

    public boolean isRotateSizeEnabled() {
        return mRotateSizeOn;
    }

    public int getRotateDays() {
        return mRotateDays;
    }

    public int getRotateSize() {
        return mRotateSize;
    }

    private void initPreference(Bundle savedInstanceState) {
        // After recreation, the saved values replace whatever setArguments supplied.
        if(savedInstanceState != null) {
            mSeamlessRecordingOn = savedInstanceState.getBoolean("ENABLED");
            mRotateDaysOn = savedInstanceState.getBoolean("ROTATE_BY_DAYS");
            mRotateSizeOn = savedInstanceState.getBoolean("ROTATE_BY_SIZE");
            mRotateDays = savedInstanceState.getInt("DAYS");
            mRotateSize = savedInstanceState.getInt("SIZE");
        }

        //Seamless recording
        SwitchPreferenceCompat seamlessPreference = findPreference("rec_seamless_enabled");
        seamlessPreference.setChecked(mSeamlessRecordingOn);
        // The storage category is visible only while seamless recording is on.
        findPreference("rec_seamless_storage").setVisible(mSeamlessRecordingOn);
        seamlessPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // When LiveCam Edge is unsupported, an upgrade prompt is shown and false is returned.
            // The switch then keeps its old state and mSeamlessRecordingOn is not touched.
            if (!SVSPkgVersionUtils.INSTANCE.isSupportLiveCamEdge()) {
                (new AlertDialog.Builder(getActivity()))
                        .setTitle(R.string.seamless_recording)
                        .setMessage(getString(R.string.upgrade_ss))
                        .setPositiveButton(R.string.str_yes, null)
                        .show();
                return false;
            }

            mSeamlessRecordingOn = (Boolean) newValue;
            PreferenceCategory category = findPreference("rec_seamless_storage");
            if (category != null) {
                category.setVisible(mSeamlessRecordingOn);
            }

            return true;
        });

        //Rotate by days
        mRotateByDaysPreference = findPreference("rec_seamless_rotate_by_days");
        mRotateByDaysPreference.setOnPreferenceClickListener(preference -> {
            // Passes the current days setting and whether normal time rotation is on. The answer
            // comes back through onActivityResult with REQUEST_CODE_SEAMLESS_ROTATE_BY_DAYS.
            Intent intent = new Intent(getActivity(), SeamlessRotatedByDaysSettingsActivity.class);
            intent.putExtra("ROTATE_BY_DAYS", mRotateDaysOn);
            intent.putExtra("DAYS", mRotateDays);
            intent.putExtra("NORMAL_ROTATE_BY_TIME", mNormalRotateTimeOn);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_SEAMLESS_ROTATE_BY_DAYS);
            return true;
        });

        //Rotate by size
        mStorageQuota = SynoUtils.getAvailableExternalMemorySizeGB();
        mRotateBySizePreference = findPreference("rec_seamless_rotate_by_size");
        mRotateBySizePreference.setOnPreferenceClickListener(preference -> {
            // Sends the current size setting, the normal-size flag and the storage quota. The
            // result returns under REQUEST_CODE_SEAMLESS_ROTATE_BY_SIZE.
            Intent intent = new Intent(getActivity(), SeamlessRotatedBySizeSettingsActivity.class);
            intent.putExtra("ROTATE_BY_SIZE", mRotateSizeOn);
            intent.putExtra("SIZE", mRotateSize);
            intent.putExtra("NORMAL_ROTATE_BY_SIZE", mNormalRotateSizeOn);
            intent.putExtra("QUOTA", mStorageQuota);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_SEAMLESS_ROTATE_BY_SIZE);
            return true;
        });

        // Shows the initial summaries once both preference fields are assigned.
        updatePreferenceState();
    }

    /**
     * Each summary is the disabled text when its rotation is off. Otherwise it is the value, such
     * as 7 plus the days label or "20 GB".
     */
    private void updatePreferenceState() {
        String disabled = SynoUtils.getString(R.string.common_disabled);

        String rotateDaysStatus = disabled;
        if(mRotateDaysOn) {
            rotateDaysStatus = mRotateDays + " " + SynoUtils.getString(R.string.str_rotate_days);
        }

        String rotateSizeStatus = disabled;
        if(mRotateSizeOn) {
            rotateSizeStatus = mRotateSize + " GB";
        }

        mRotateByDaysPreference.setSummary(rotateDaysStatus);
        mRotateBySizePreference.setSummary(rotateSizeStatus);
    }
}
