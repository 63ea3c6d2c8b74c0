/*
 * A preference screen for a rotate-by-size switch and a size field, whose state the host activity
 * reads through isRotateSizeEnabled and getRotateSize. Arguments supply the values, saved state
 * overrides the two editable ones in onCreatePreferences, and initPreference binds them to the
 * preferences. The storage quota sets the upper bound shown in the field's hint.
 */
package com.zalvono.livecam.edge;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.zalvono.livecam.R;
import com.zalvono.livecam.ui.InlineEditTextPreference;
import com.zalvono.livecam.utils.SynoUtils;

public class SeamlessRotatedBySizeSettingsFragment extends PreferenceFragmentCompat {
    
    /**
     * These initial values hold only until setArguments replaces them.
     */
    private boolean mRotateSizeOn = true;
    private int mRotateSize = 10;
    private boolean mNormalRotateOn = true;
    private int mStorageQuota = 10;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        mNormalRotateOn = args.getBoolean(SeamlessSettingActivity.EXTRA_NORMAL_ROTATE_SIZE_ENABLED);
        // Normal size rotation forces this on, e.g. normal=true and size=false give
        // mRotateSizeOn=true; absent keys read as false, and absent numbers read as 0.
        mRotateSizeOn = mNormalRotateOn || args.getBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE_ENABLED);
        mRotateSize = args.getInt(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE);
        mStorageQuota = args.getInt(SeamlessSettingActivity.EXTRA_SEAMLESS_STORAGE_QUOTA);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The quota and the normal flag are not saved; they come from the arguments only.
        outState.putBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE_ENABLED, mRotateSizeOn);
        outState.putInt(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE, mRotateSize);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_seamless_rotate_by_size_settings, rootKey);
        // Saved state takes precedence over the argument values.
        if (savedInstanceState != null) {
            mRotateSizeOn = savedInstanceState.getBoolean(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE_ENABLED);
            mRotateSize = savedInstanceState.getInt(SeamlessSettingActivity.EXTRA_SEAMLESS_ROTATE_SIZE);
        }
        initPreference();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDividerHeight(0);
    }

    public boolean isRotateSizeEnabled() {
        return mRotateSizeOn;
    }

    public int getRotateSize() {
        return mRotateSize;
    }

    private void initPreference() {
        final InlineEditTextPreference inlineEditTextPreferenceSize = findPreference("rec_seamless_rotate_size");
        inlineEditTextPreferenceSize.setTitle(SynoUtils.getString(R.string.str_rotate_by_size_msg));
        // The hint range is 1 to mStorageQuota, e.g. a quota of 20 gives the arguments "1" and
        // "20"; the listener below does not check input against it.
        inlineEditTextPreferenceSize.setHint(SynoUtils.formatSynoString(
                SynoUtils.getString(R.string.str_enter_between_msg), "1", Integer.toString(mStorageQuota)));
        inlineEditTextPreferenceSize.setText(Integer.toString(mRotateSize));
        inlineEditTextPreferenceSize.setOnPreferenceChangeListener((preference, newValue) -> {
            String rotateSizeText = (String) newValue;
            try {
                int rotateSize = Integer.parseInt(rotateSizeText);
                mRotateSize = rotateSize;
            }
            catch (NumberFormatException e) {
                // Text that is not an integer stores -1, and the text is still accepted because
                // the listener returns true.
                mRotateSize = -1;
            }
            return true;
        });

        final SwitchPreferenceCompat switchPreferenceRotateSize = findPreference("rec_seamless_rotate_by_size_enabled");
        // Hidden when normal size rotation is on, because size rotation is then forced on and the
        // user cannot turn it off.
        switchPreferenceRotateSize.setVisible(!mNormalRotateOn);
        switchPreferenceRotateSize.setChecked(mRotateSizeOn);
        inlineEditTextPreferenceSize.setVisible(mRotateSizeOn);
        switchPreferenceRotateSize.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean rotateBySize = (Boolean) newValue;
            mRotateSizeOn = rotateBySize;
            // The size field is shown only while size rotation is on.
            inlineEditTextPreferenceSize.setVisible(rotateBySize);
            return true;
        });
    }

}
