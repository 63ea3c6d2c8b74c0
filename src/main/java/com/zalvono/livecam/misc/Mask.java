/*
 * Wraps a single ProgressDialog, built at construction as a modal, indeterminate spinner with a
 * message that defaults to the loading text. mask and unmask check isShowing first, so repeated
 * calls are harmless. unmask also skips the dismiss once the owning activity is destroyed.
 */
package com.zalvono.livecam.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zalvono.livecam.R;

public class Mask {
    private ProgressDialog mDlg = null;

    public Mask(Context context) {
        init(context, R.string.loading);
    }

    public Mask(Context context, @StringRes int resId) {
        init(context, resId);
    }

    public void mask() {
        if (!mDlg.isShowing()) {
            mDlg.show();
        }
    }

    public void unmask() {
        if (mDlg.isShowing()) {
            // Skip dismissing when the owning activity is already destroyed
            Activity activity = (Activity)((ContextWrapper)mDlg.getContext()).getBaseContext();
            if (!activity.isDestroyed()) {
                mDlg.dismiss();
            }
        }
    }

    public void setCancelable(boolean cancelable) {
        mDlg.setCancelable(cancelable);
    }

    public void setOnCancelListener(final @Nullable DialogInterface.OnCancelListener listener) {
        mDlg.setOnCancelListener(listener);
    }

    private void init(Context context, @StringRes int resId) {
        mDlg = new ProgressDialog(context);
        // Starts non-cancelable, including by outside touch; setCancelable can later allow
        // back-button cancel but leaves the outside-touch setting unchanged.
        mDlg.setCancelable(false);
        mDlg.setCanceledOnTouchOutside(false);
        mDlg.setIndeterminate(true);
        mDlg.setMessage(context.getString(resId));
    }
}
