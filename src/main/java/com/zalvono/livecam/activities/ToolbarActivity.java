/*
 * Adds a toolbar-backed action bar: setToolBar must run after the layout is set and before
 * startActionMode. startActionMode starts modes on that toolbar and keeps the current one, so
 * closeActionMode can finish it. The home (up) item is routed to onBackPressed.
 */
package com.zalvono.livecam.activities;

import android.view.ActionMode;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class ToolbarActivity extends BasicActivity {
    private Toolbar mToolbar;

    private ActionMode mActionMode;

    public void setToolBar(int viewID) {
        mToolbar = findViewById(viewID);
        setSupportActionBar(mToolbar);
    }

    public Toolbar getToolBar() {
        return mToolbar;
    }

    public void onActionModeDestroy() {
        mActionMode = null;
    }

    /**
     * Returns true only when a mode was open and has now been finished.
     */
    public boolean closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            onActionModeDestroy();
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    public ActionMode startActionMode(ActionMode.Callback callback) {

        mActionMode = mToolbar.startActionMode(callback);
        return mActionMode;
    }

    public void updateToolBarTitle(CharSequence title) {
        // The null check lets a title update arrive before setToolBar without failing.
        if (mToolbar != null)
            mToolbar.setTitle(title);
    }

    public void updateToolBarTitle(int resId) {
        if (mToolbar != null)
            mToolbar.setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Back is handled here, and the item still goes to super, whose return value is passed on.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
