/*
 * Supplies the fixed name that the empty-guard base class uses as its default target activity.
 */
package com.zalvono.livecam.activities;

import com.zalvono.sylib.ui3.app.AbsEmptyGuardActivity;

public class EmptyGuardActivity extends AbsEmptyGuardActivity {

    @Override
    public String getDefaultTargetActivityName() {
        return "com.zalvono.livecam.LOGIN";
    }
}
