/*
 * Holds a snapshot of the stored consent values next to the current privacy version, app version
 * and app type, and decides from them whether consent is valid and whether the consent dialog must
 * appear. create() reads the current values, while the package-private constructor takes them
 * directly for tests.
 */
package com.zalvono.sylib.gdpr;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.zalvono.sylib.gdpr.internal.Util;

public class AgreementInfo {
    private final int sPrivacyVersion;
    private final int sCurrentAppVersion;
    private final GDPRHelper.AppType sAppType;
    private final int mLastAppVersion;
    private final int mAgreedPrivacyVersion;
    private final int mAgreedFirebaseVersion;
    private final boolean mFirebaseStatus;

    public static AgreementInfo create(@NonNull Context context, int lastAppVersion, int agreeVersion, int agreeFirebaseVersion, boolean firebaseStatus) {
        return new AgreementInfo(GDPRHelper.GDPR_PRIVACY_VERSION, Util.getAppVersion(context), GDPRHelper.getAppType(context),
                lastAppVersion, agreeVersion, agreeFirebaseVersion, firebaseStatus);
    }

    @VisibleForTesting
    AgreementInfo(int privacyVersion, int appVersion, GDPRHelper.AppType appType, int lastAppVersion, int agreeVersion, int agreeFirebaseVersion, boolean firebaseAgreed) {
        sPrivacyVersion = privacyVersion;
        sCurrentAppVersion = appVersion;
        sAppType = appType;
        mLastAppVersion = lastAppVersion;
        mAgreedPrivacyVersion = agreeVersion;
        mAgreedFirebaseVersion = agreeFirebaseVersion;
        mFirebaseStatus = firebaseAgreed;
    }

    /**
     * Consent counts only for the exact current privacy version, so a stored 1 fails against
     * version 2.
     */
    public boolean isAgreed() {
        return mAgreedPrivacyVersion == sPrivacyVersion;
    }

    public boolean isAgreeFirebase() {
        return sAppType.hasFirebase() && mFirebaseStatus;
    }

    public GDPRHelper.AppType getAppType() {
        return sAppType;
    }

    /**
     * Example: agreed version 2 of 2, type FIREBASE_UDC, last app version 10, current 11, Firebase
     * off: with showDialogAfterUpdate true the dialog shows again, but with version 11 stored it
     * does not.
     */
    public boolean shouldShowDialog(boolean showDialogAfterUpdate) {
        if (!isAgreed()) {
            return true;
        }
        if (!getAppType().hasFirebase() || isAppVersionTheSame()) {
            return false;
        }
        return showDialogAfterUpdate && !mFirebaseStatus;
    }

    private boolean isAppVersionTheSame() {
        return sCurrentAppVersion == mLastAppVersion;
    }
}
