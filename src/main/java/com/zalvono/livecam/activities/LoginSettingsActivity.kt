/*
 * Hosts the login settings fragment inside the generic settings layout, placing it into the
 * container view when the activity is created.
 */
package com.zalvono.livecam.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.zalvono.livecam.R
import com.zalvono.livecam.fragment.LoginSettingsFragment

class LoginSettingsActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_template)
        supportFragmentManager.beginTransaction().replace(R.id.container, LoginSettingsFragment()).commit()
    }

}
