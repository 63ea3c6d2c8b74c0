package com.zalvono.sylib.gdpr;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

/**
 * Contract between GDPRHelper and the dialog fragment. updateBundle lets a repeated checkAgreement
 * replace the bundle held by a dialog that is already showing.
 */
public interface IDialog {
    /**
     * Dismisses the GDPR dialog.
     */
    void dismiss();

    /**
     * Invoke this method to show GDPR dialog with the given fragmentManager.
     */
    void show();

    /**
     * Return the arguments of the dialog.
     */
    Bundle getArguments();

    /**
     * Set the FragmentManager used by show().
     */
    void setFragmentManager(@NonNull FragmentManager fragmentManager);

    /**
     * Return the activity the dialog is attached to, or null.
     */
    @SuppressWarnings("unused")
    Activity getActivity();

    /**
     * Return bundle which handed to dialog by static "checkAgreement" method
     */
    @Nullable
    @SuppressWarnings("WeakerAccess")
    Bundle getBundle();

    /**
     * Update 'bundle' in the arguments
     */
    void updateBundle(@Nullable Bundle bundle);
}
