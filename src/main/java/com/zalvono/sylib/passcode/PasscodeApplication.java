package com.zalvono.sylib.passcode;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Application that follows whether any of its activities is started, tells registered listeners
 * when the app comes to the foreground or goes to the background, and locks the passcode each time
 * the app goes to the background (when the passcode is enabled in PasscodeCommon).
 */
public class PasscodeApplication extends Application {

    public interface ForegroundBackgroundListener {
        void onForeground();

        void onBackground();
    }

    private static PasscodeApplication sInstance = null;

    private final List<ForegroundBackgroundListener> mListeners = new ArrayList<>();
    private int mStartedActivities = 0;
    // Locked from the start, so a cold start asks for the passcode too.
    private boolean mLocked = true;
    private boolean mSkipPasscode = false;

    public PasscodeApplication() {
        sInstance = this;
    }

    public static PasscodeApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (mStartedActivities++ == 0) {
                    for (ForegroundBackgroundListener listener : new ArrayList<>(mListeners)) {
                        listener.onForeground();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--mStartedActivities == 0) {
                    // A skip covers one trip out of the app, e.g. to a system settings screen.
                    mLocked |= !mSkipPasscode;
                    mSkipPasscode = false;
                    for (ForegroundBackgroundListener listener : new ArrayList<>(mListeners)) {
                        listener.onBackground();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void registerForegroundBackgroundListener(ForegroundBackgroundListener listener) {
        mListeners.add(listener);
    }

    /**
     * True when the passcode is enabled and the app has been locked since it was last unlocked.
     */
    public boolean shouldShowPasscode() {
        return mLocked && PasscodeCommon.isPasscodeEnabled(this);
    }

    /**
     * Asks that the passcode screen be started for a result (request 1006) rather than on its own;
     * the request is not kept.
     */
    public void setStartPasscodeForResult(boolean forResult) {
    }

    /**
     * Keeps the next trip to the background from locking the passcode.
     */
    public void setSkipPasscode(boolean skip) {
        mSkipPasscode = skip;
    }
}
