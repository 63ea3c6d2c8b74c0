/*
 * Adds a shared loading dialog, error alerts and null-checked action bar toggles on top of
 * BaseActivity. onCreate builds one indeterminate, non-cancelable progress dialog.
 * showProgressDialog and dismissProgressDialogIfNeed reuse it, and onDestroy dismisses it if it is
 * still shown. Showing, dismissing through dismissProgressDialogIfNeed, and showError all do
 * nothing while the activity is finishing.
 */
package com.zalvono.livecam.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.livecam.R;

/**
 * Basic Activity
 * <p/>
 * - setDisplayShowTitleEnabled
 * - setDisplayHomeAsUpEnabled
 */
public class BasicActivity extends BaseActivity {

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialog = new ProgressDialog(this);
        // Neither back nor an outside touch closes the dialog; only a dismiss call does.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.loading));
    }

    @Override
    protected void onDestroy() {
        // Dismisses before super.onDestroy so the dialog's window is not left attached to a
        // destroyed activity. This also covers a dialog left showing while the activity was
        // finishing.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void setDisplayShowTitleEnabled(boolean showTitleEnabled) {
        // The action bar is null when the theme has none; the toggle is then skipped.
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayShowTitleEnabled(showTitleEnabled);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean homeAsUpEnabled) {
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUpEnabled);
        }
    }

    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    public void showProgressDialog() {
        // The dialog's window is not usable once the activity is finishing
        if (false == isFinishing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialogIfNeed() {
        // The dialog's window is not usable once the activity is finishing
        if (true == mProgressDialog.isShowing() && false == isFinishing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showError(String message) {
        // With a null listener, OK only closes the alert.
        showError(message, null);
    }

    public void showError(String message, DialogInterface.OnClickListener listener) {
        if (true == isFinishing()) // Do nothing when activity is finishing
            return;

        // Not cancelable, so the alert closes, and any listener runs, only through OK.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();
    }
}
