/*
 * Hosts a CameraSettingsFragment in the container and adds a Done action that tells the fragment
 * to save. The fragment instance is written into the saved state, so after recreation the same
 * fragment is fetched back instead of a new one being made. The close icon replaces the usual up
 * arrow.
 */
package com.zalvono.livecam.camera;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.BaseActivity;

/**
 * Camera settings activity
 */
public class CameraSettingsActivity extends BaseActivity {
	/**
	 * Item id of the Done action; it must not clash with any id handled by the superclass.
	 */
	private static final int MENU_ITEM_DONE = 0;
	private static final String STATE_FRAGMENT = "fragment";

	private CameraSettingsFragment mFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_template);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
		}

		if (savedInstanceState != null) {
			// Restores the instance stored by onSaveInstanceState under the same key.
			mFragment = (CameraSettingsFragment) getSupportFragmentManager().getFragment(savedInstanceState, STATE_FRAGMENT);
		} else {
			mFragment = new CameraSettingsFragment();
		}

		// Runs on both first start and recreation, so the container always holds mFragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragment).commit();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_DONE, 0, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case MENU_ITEM_DONE:
                // Saving is left entirely to the fragment; the activity neither finishes nor sets
                // a result here.
                mFragment.save();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putFragment needs mFragment to be attached to this fragment manager, which the replace
		// in onCreate ensures.
		getSupportFragmentManager().putFragment(outState, STATE_FRAGMENT, mFragment);
	}
}
