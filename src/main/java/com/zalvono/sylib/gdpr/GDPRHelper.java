/*
 * Static entry point for the GDPR consent flow. It keeps one lazily created GdprPrefs for the
 * process, writes the app type and consent choices there, and exposes the current AgreementInfo
 * both directly and as an Rx stream. checkAgreement() either reports existing consent to the
 * caller's Callbacks at once or builds and shows the consent dialog, first locking small-screen
 * activities to portrait. Until init() stores an app type, the type read from preferences falls
 * back to NONE, so Firebase consent is neither stored nor reported.
 */
package com.zalvono.sylib.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvono.sylib.gdpr.internal.GdprPrefs;
import com.zalvono.sylib.gdpr.internal.ImplGdprDialogSupport;

import io.reactivex.Observable;

public class GDPRHelper {

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final String ARG_CHANGE_ORIENTATION = "change_orientation";
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final String ARG_ORIENTATION = "orientation";
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final String ARG_BUNDLE = "bundle";
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final String ARG_SHOW_AFTER_UPDATE = "show_after_update";
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final int GDPR_PRIVACY_VERSION = 2;

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final String TAG = "GDPRHelper";
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static boolean sPreviousAgreeFirebase = false;
    @Nullable
    private static volatile GdprPrefs mPrefs = null; //avoids SharedPreference get / init twice or more times
    /**
     * Default used by the three-argument checkAgreement; changed only through
     * setShowDialogAfterUpdate.
     */
    private static boolean mShowAfterUpdate = false;

    public enum AppType {
        NONE,
        FIREBASE_UDC,
        PUSH_SERVICE,
        PUSH_SERVICE_FIREBASE_UDC;

        public boolean hasFirebase() {
            return this == FIREBASE_UDC || this == PUSH_SERVICE_FIREBASE_UDC;
        }

        public boolean hasPushService() {
            return this == PUSH_SERVICE || this == PUSH_SERVICE_FIREBASE_UDC;
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY)
        public static AppType get(@Nullable String appType){
            AppType result = NONE;
            try {
                // valueOf throws NullPointerException on null and IllegalArgumentException on an
                // unrecognised name, so the catch must cover both.
                result = AppType.valueOf(appType);
            } catch (Exception ignore) {
                //unknown or missing name falls back to NONE
            }
            return result;
        }
    }

    //Rx
    @NonNull
    private static GdprPrefs getGdprPreferences(@NonNull Context context){
        // The unsynchronized check skips the lock once the object exists, and the second check
        // inside the lock stops two threads that both saw null from each building one. Only the
        // first caller's context is used; later contexts are ignored.
        if (mPrefs == null) {
            synchronized (GDPRHelper.class) {
                if (mPrefs == null) {
                    mPrefs = new GdprPrefs(context);
                }
            }
        }
        return mPrefs;
    }

    public static Observable<AgreementInfo> getAgreementInfoOnGdrpAgreed(@NonNull Context context) {
        final GdprPrefs prefs = getGdprPreferences(context);
        // The stream is a BehaviorSubject, so a new subscriber first gets the latest AgreementInfo
        // and then each one emitted by setAgreePrivacyStatement or setFirebaseStatus.
        return prefs.getRxAgreementInfo();
    }

    //Activity
    public static void init(@NonNull Context context, AppType appType, boolean agreeFirebaseStatus) {
        sPreviousAgreeFirebase = agreeFirebaseStatus;
        GdprPrefs gdprPrefs = getGdprPreferences(context);
        // GdprPrefs writes the type only when the key is missing or the value differs.
        gdprPrefs.setAppType(appType);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static AppType getAppType(@NonNull Context context) {
        return getGdprPreferences(context).getAppType();
    }

    public static AgreementInfo getAgreementInfo(@NonNull Context context) {
        return getGdprPreferences(context).getAgreementInfo();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static boolean setAgreePrivacyStatement(@NonNull Context context, boolean status) {
        final GdprPrefs prefs = getGdprPreferences(context);
        // Stores the current privacy version and the Firebase choice, then the current app
        // version. The result only tells whether the app version could be read (false when it is
        // -1), not whether consent was saved.
        final boolean isSet = prefs.setAgreePrivacyStatement(status).updateAppVersion(context);
        // Emits after all writes; apply() updates the in-memory preferences at once, so the
        // re-read state is current.
        prefs.emitAgreementInfo();
        return isSet;
    }

    public static void setFirebaseStatus(@NonNull Context context, boolean status) {
        final GdprPrefs prefs = getGdprPreferences(context);
        // Nothing is stored unless the app type has Firebase, but an AgreementInfo is emitted
        // either way.
        prefs.setFirebaseStatus(status).emitAgreementInfo();
    }

    //Show dialog
    public static void setShowDialogAfterUpdate(boolean showDialogAfterUpdate) {
        mShowAfterUpdate = showDialogAfterUpdate;
    }

    public static boolean isGDPRDialogShowing(@NonNull FragmentManager fragmentManager) {
        return fragmentManager.findFragmentByTag(TAG) != null;
    }

    public static void checkAgreement(@NonNull Callbacks callbacks, @NonNull FragmentManager fragmentManager, @Nullable Bundle bundle) {
        checkAgreement(callbacks, fragmentManager, bundle, mShowAfterUpdate, true);
    }

    public static void checkAgreement(@NonNull Callbacks callbacks, @NonNull FragmentManager fragmentManager, @Nullable Bundle bundle, boolean showDialogAfterUpdate) {
        checkAgreement(callbacks, fragmentManager, bundle, showDialogAfterUpdate, true);
    }

    /**
     * Display the GDPR Dialog to user if needed, otherwise report the agreement right away.
     * @param callbacks activity/fragment which implements Callbacks
     * @param fragmentManager fragmentManager used to show the dialog
     * @param bundle  bundle you want to return in onGDPRAgreed()
     * @param showDialogAfterUpdate show dialog after app update when firebase is not agreed
     * @param updateBundle hand the bundle to the dialog if it is already showing
     */
    public static void checkAgreement(@NonNull Callbacks callbacks, @NonNull FragmentManager fragmentManager,
                                      @Nullable Bundle bundle, boolean showDialogAfterUpdate, boolean updateBundle) {
        //If dialog exists, only update its bundle
        if(GDPRHelper.isGDPRDialogShowing(fragmentManager)) {
            Fragment dialogFragment = fragmentManager.findFragmentByTag(GDPRHelper.TAG);
            // A found fragment that is not an IDialog keeps its bundle; in both cases no second
            // dialog is opened.
            if (updateBundle && dialogFragment instanceof IDialog ) {
                ((IDialog) dialogFragment).updateBundle(bundle);
            }
            return;
        }

        Context context;
        // The context comes from the callbacks object itself; a Fragment that is not attached
        // gives null and ends in the exception below.
        if (callbacks instanceof Activity) {
            context = (Activity)callbacks;
        } else if (callbacks instanceof Fragment) {
            context = ((Fragment)callbacks).getContext();
        } else {
            context = null;
        }

        if (context == null) {
            throw new IllegalArgumentException("Give Fragment/Activity implements Callback as first argument is required");
        }

        final AgreementInfo info = GDPRHelper.getAgreementInfo(context);
        // For a Fragment callback this demands that its host context also implements Callbacks,
        // even though the Fragment is the one called back.
        if (!(context instanceof Callbacks)) {
            throw new IllegalArgumentException(context.toString() + " must implement GDPRHelper.Callbacks" );
        }

        // When no dialog is needed, the current app version is saved first so the next check
        // compares against it. The callback then gets a freshly read AgreementInfo with
        // isFromDialog false.
        if (!info.shouldShowDialog(showDialogAfterUpdate)) {
            getGdprPreferences(context).updateAppVersion(context);
            callbacks.onGDPRAgreed(false, GDPRHelper.getAgreementInfo(context), bundle);
            return;
        }

        Builder gdprBuilder = new Builder(showDialogAfterUpdate).setBundle(bundle);
        Integer orientation = null;
        // orientation stays null when the context is not an Activity or the screen is large, which
        // makes build() set ARG_CHANGE_ORIENTATION to false. Otherwise the previously requested
        // orientation is saved in the dialog arguments before portrait is forced.
        if (context instanceof Activity && !isLargeScreen(context)) {
            final Activity hostActivity = (Activity) context;
            orientation = hostActivity.getRequestedOrientation();
            hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        IDialog dialogFragment = gdprBuilder.setOrientation(orientation).setFragmentManger(fragmentManager).build();
        dialogFragment.show();
    }

    private static boolean isLargeScreen(@NonNull Context context) {
        return context.getResources().getBoolean(R.bool.large_screen);
    }

    public interface Callbacks {
        /**
         * Called when the agreement is given
         * @param isFromDialog true if the user agreed in the dialog, false if the agreement was already given
         * @param agreementInfo current agreement state
         * @param bundle bundle handed to checkAgreement()
         */
        void onGDPRAgreed(boolean isFromDialog, @NonNull AgreementInfo agreementInfo, @Nullable Bundle bundle);
    }

    /**
     * Collects the dialog settings and packs them into the argument Bundle of a new
     * ImplGdprDialogSupport; only the FragmentManager is required.
     */
    private static class Builder {
        private Bundle mBundle;
        private boolean mShowDialogAfterUpdate;
        private FragmentManager mFragmentManager;
        private Integer mOrientation;

        private Builder(boolean showDialogAfterUpdate) {
            mShowDialogAfterUpdate = showDialogAfterUpdate;
        }

        private Builder setOrientation(Integer orientation) {
            mOrientation = orientation;
            return this;
        }

        private Builder setBundle(Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        private Builder setFragmentManger(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
            return this;
        }

        private IDialog build() {
            if(mFragmentManager == null) {
                throw new RuntimeException("need to set FragmentManager before build");
            }
            // Example: showDialogAfterUpdate true, a saved orientation value and a null bundle
            // give show_after_update true, change_orientation true, the orientation, and no bundle
            // entry.
            Bundle arg = new Bundle();
            arg.putBoolean(ARG_SHOW_AFTER_UPDATE, mShowDialogAfterUpdate);
            if (mOrientation == null) {
                arg.putBoolean(ARG_CHANGE_ORIENTATION, false);
            } else {
                arg.putBoolean(ARG_CHANGE_ORIENTATION, true);
                arg.putInt(ARG_ORIENTATION, mOrientation);
            }
            if (mBundle != null) {
                arg.putBundle(ARG_BUNDLE, mBundle);
            }

            ImplGdprDialogSupport dialog = new ImplGdprDialogSupport();
            // The manager is kept on the dialog because IDialog.show() takes no arguments.
            dialog.setFragmentManager(mFragmentManager);
            dialog.setArguments(arg);
            return dialog;
        }
    }
}
