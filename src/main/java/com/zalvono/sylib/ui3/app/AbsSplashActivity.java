package com.zalvono.sylib.ui3.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows the subclass's background layout for getSplashDisplayTime() ms, then starts the empty
 * guard (an intent action inside this app) and finishes.
 */
public abstract class AbsSplashActivity extends Activity {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLeave = () -> {
        startActivity(new Intent(getEmptyGuardActivityName()).setPackage(getPackageName()));
        finish();
    };

    public abstract int getBackgroundLayoutId();

    protected abstract long getSplashDisplayTime();

    public abstract String getEmptyGuardActivityName();

    // The subclass answers these for the app; the base class does not ask.
    protected abstract boolean needShowWizard();

    protected abstract boolean isSupportWhatsNew();

    public abstract boolean checkLoginForHttps(String privateIP);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getBackgroundLayoutId());
        mHandler.postDelayed(mLeave, getSplashDisplayTime());
    }

    @Override
    protected void onDestroy() {
        // Leaving early (e.g. Back) cancels the pending start.
        mHandler.removeCallbacks(mLeave);
        super.onDestroy();
    }
}
