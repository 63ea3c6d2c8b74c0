/*
 * Wraps the private GDPR shared preferences file. On construction it migrates old keys; it then
 * stores the app type, privacy and Firebase consent and the last seen app version, and rebuilds an
 * AgreementInfo from them on each read. A lazily created BehaviorSubject holds the latest
 * AgreementInfo. Writes do not emit by themselves, so callers call emitAgreementInfo() after
 * changing values, as GDPRHelper does.
 */
package com.zalvono.sylib.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.zalvono.sylib.gdpr.AgreementInfo;
import com.zalvono.sylib.gdpr.GDPRHelper;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GdprPrefs {

    private static final String GDPR_PREFS = "GDPR";
    private static final String KEY_IS_AGREE_LEGACY = "agree";
    private static final String KEY_PRIVACY_VERSION = "privacy_version";
    private static final String KEY_AGREE_PRIVACY_VERSION = "agree_privacy_version";
    private static final String KEY_AGREE_FIREBASE_VERSION = "agree_firebase_version";
    private static final String KEY_FIREBASE_STATUS = "firebase_status";
    private static final String KEY_LAST_APP_VERSION = "last_app_version";
    private static final String KEY_APP_TYPE = "app_type";

    private SharedPreferences mPrefs;
    @Nullable
    private volatile BehaviorSubject<AgreementInfo> mRxAgreementInfo;
    @NonNull
    private final Context mAppContext;

    public GdprPrefs(@NonNull Context context) {
        // Keeping only the application context means that holding this object for the whole
        // process does not retain an Activity.
        mAppContext = context.getApplicationContext();
        mPrefs = context.getSharedPreferences(GDPR_PREFS, Context.MODE_PRIVATE);
        init();
    }

    @NonNull
    public Observable<AgreementInfo> getRxAgreementInfo() {
        return getRxAgreementInfoSubject();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void emitAgreementInfo() {
        getRxAgreementInfoSubject().onNext(GdprPrefs.this.getAgreementInfo());
    }

    @NonNull
    private BehaviorSubject<AgreementInfo> getRxAgreementInfoSubject() {
        if (mRxAgreementInfo == null) {
            // Locks on the class, so every GdprPrefs shares one lock; the subject starts with the
            // state read at first use.
            synchronized (GdprPrefs.class) {
                if (mRxAgreementInfo == null) {
                    mRxAgreementInfo = BehaviorSubject.createDefault(GdprPrefs.this.getAgreementInfo());
                }
            }
        }
        return mRxAgreementInfo;
    }

    public boolean updateAppVersion(@NonNull Context context) {
        final int appVersion = Util.getAppVersion(context);
        // A -1 from Util.getAppVersion is treated as no version and leaves the stored value
        // unchanged.
        if (appVersion == -1) {
            return false;
        }
        mPrefs.edit().putInt(KEY_LAST_APP_VERSION, appVersion).apply();
        return true;
    }

    public GdprPrefs setAgreePrivacyStatement(boolean status) {
        // The current privacy version is always stored; status only decides the Firebase choice.
        mPrefs.edit().putInt(KEY_AGREE_PRIVACY_VERSION, GDPRHelper.GDPR_PRIVACY_VERSION).apply();
        setFirebaseStatus(status);
        return this;
    }

    public GdprPrefs setFirebaseStatus(boolean status) {
        // Apps without Firebase write nothing here. Turning Firebase off keeps any previously
        // stored agree version; only true stamps the current version.
        if (getAppType().hasFirebase()) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(KEY_FIREBASE_STATUS, status);
            if (status) {
                editor.putInt(KEY_AGREE_FIREBASE_VERSION, GDPRHelper.GDPR_PRIVACY_VERSION);
            }
            editor.apply();
        }
        return this;
    }

    public AgreementInfo getAgreementInfo() {
        // A fresh install reads last app version -1, agreed versions 0 and Firebase false, so
        // isAgreed() is false against privacy version 2.
        return AgreementInfo.create(mAppContext, mPrefs.getInt(KEY_LAST_APP_VERSION, -1),
                mPrefs.getInt(KEY_AGREE_PRIVACY_VERSION, 0),
                mPrefs.getInt(KEY_AGREE_FIREBASE_VERSION, 0),
                mPrefs.getBoolean(KEY_FIREBASE_STATUS, false));
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public GdprPrefs setAppType(GDPRHelper.AppType appType) {
        // contains() is needed because getAppType() returns NONE both for a missing key and for a
        // stored NONE; without it, setting NONE would never write the key.
        if (!mPrefs.contains(KEY_APP_TYPE) || appType != getAppType()) {
            mPrefs.edit().putString(KEY_APP_TYPE, appType.name()).apply();
        }
        return this;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public GDPRHelper.AppType getAppType() {
        return GDPRHelper.AppType.get(mPrefs.getString(KEY_APP_TYPE, null));
    }

    private void init() {
        final SharedPreferences.Editor editor = mPrefs.edit();

        // The stored privacy version is rewritten only when it differs from the current one.
        final int prevPrivacyVersion = mPrefs.getInt(KEY_PRIVACY_VERSION, 0);
        if (prevPrivacyVersion != GDPRHelper.GDPR_PRIVACY_VERSION) {
            editor.putInt(KEY_PRIVACY_VERSION, GDPRHelper.GDPR_PRIVACY_VERSION);
        }

        /*
         * Upgrade preferences for current privacy version
         */
        //Migrate the legacy boolean agreement flag
        if (!mPrefs.contains(KEY_AGREE_PRIVACY_VERSION)) {
            // Example: an install with agree=true and no agree_privacy_version gets version 1,
            // which isAgreed() rejects against version 2, so the dialog shows again.
            if (mPrefs.getBoolean(KEY_IS_AGREE_LEGACY, false)) {
                editor.putInt(KEY_AGREE_PRIVACY_VERSION, 1);
            } else {
                editor.putInt(KEY_AGREE_PRIVACY_VERSION, 0);
            }
        }
        // The legacy key is removed on every construction, even when the new key already existed.
        // All of these changes go through one editor and are applied together.
        editor.remove(KEY_IS_AGREE_LEGACY);
        editor.apply();
    }
}
