/*
 * Hosts the account settings fragment and passes the toolbar's Done item and back navigation on to
 * it. onCreate creates the fragment and puts it into the container, so mFragment is set before any
 * menu or back event arrives. Done asks the fragment to save. Up and Back both let the fragment
 * run its back handling first, and then the normal handling continues.
 */
package com.zalvono.livecam.accountsettings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.BaseActivity;

public class AccountSettingsActivity extends BaseActivity {
    private static final int MENU_ITEM_DONE = 0;
    private AccountSettingsFragment mFragment = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_template);

        mFragment = new AccountSettingsFragment();
        this.getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem doneItem = menu.add(Menu.NONE, MENU_ITEM_DONE, Menu.NONE, R.string.done);
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Breaks instead of returning, so the Up press still reaches
            // super.onOptionsItemSelected after the fragment has restarted any web sockets it
            // stopped.
            case android.R.id.home:
                mFragment.onBackPressed();
                //NOT return;
                break;
            case MENU_ITEM_DONE:
                mFragment.save();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment's cleanup runs before super, because super may finish the activity.
        mFragment.onBackPressed();
        super.onBackPressed();
    }
}
