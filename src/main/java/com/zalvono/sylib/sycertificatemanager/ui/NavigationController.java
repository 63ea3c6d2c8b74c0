/*
 * Swaps the certificate manager's screens in and out of one container with replace transactions.
 * The list screen never goes on the back stack, while the detail screen does only on request.
 * commit runs the transaction later, so the new fragment is not yet attached when these methods
 * return.
 */
package com.zalvono.sylib.sycertificatemanager.ui;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvono.sylib.sycertificatemanager.R;
import com.zalvono.sylib.sycertificatemanager.ui.fragment.AllCertificateFragment;
import com.zalvono.sylib.sycertificatemanager.ui.fragment.CertificateInfoFragment;

/**
 * Puts the certificate manager's screens into the container of activity_manage_certificate.
 */
public class NavigationController {

    /**
     * Not added to the back stack, so a back press cannot return to whatever the container showed
     * before.
     */
    public static void showAllCertificateFragment(FragmentManager fragmentManager, String userInputAddress) {
        fragmentManager.beginTransaction()
                .replace(R.id.container, AllCertificateFragment.newInstance(userInputAddress))
                .commit();
    }

    /**
     * With addToBackStack, going back returns to the screen shown before (the list).
     */
    public static void showCertificateInfoFragment(FragmentManager fragmentManager, String commonName, String authority,
                                                   String expireDateTime, String fingerprintSHA256, String fingerprintSHA1,
                                                   String userInputAddress, boolean canRemove, boolean addToBackStack) {
        // Every detail field arrives already as a string, including the formatted expiry.
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.container,
                CertificateInfoFragment.newInstance(commonName, authority, expireDateTime, fingerprintSHA256,
                        fingerprintSHA1, userInputAddress, canRemove));
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
