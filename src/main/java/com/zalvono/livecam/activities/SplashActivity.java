/*
 * Configures the shared splash base class with this app's background layout, a display time of 100
 * and the empty guard activity's action name. It also turns off the wizard, the what's-new screen
 * and the HTTPS login check.
 */
package com.zalvono.livecam.activities;

import com.zalvono.livecam.R;
import com.zalvono.sylib.ui3.app.AbsSplashActivity;

public class SplashActivity extends AbsSplashActivity {

    @Override
    protected boolean needShowWizard() {
        return false;
    }

    @Override
    public int getBackgroundLayoutId() {
        return R.layout.splash;
    }

    @Override
    protected long getSplashDisplayTime() {
        return 100;
    }

    @Override
    public String getEmptyGuardActivityName() {
        return "com.zalvono.livecam.EMPTY";
    }

    @Override
    protected boolean isSupportWhatsNew() {
        return false;
    }

    @Override
    public boolean checkLoginForHttps(String privateIP) {
        return false;
    }
}
