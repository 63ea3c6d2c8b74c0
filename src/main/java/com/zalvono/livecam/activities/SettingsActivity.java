/*
 * Shows the settings screen by replacing whatever is in the template's container with a new
 * SettingsFragment, using the platform fragment manager.
 */
package com.zalvono.livecam.activities;

import android.os.Bundle;

import com.zalvono.livecam.R;
import com.zalvono.livecam.fragment.SettingsFragment;

public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_template);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsFragment())
                .commit();
    }

}
