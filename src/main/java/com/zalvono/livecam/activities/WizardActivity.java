/*
 * Shows a three-page intro pager, chooses the window theme and orientation, and starts a GDPR
 * agreement check when created. The agreement result arrives through onGDPRAgreed, which switches
 * analytics to match the Firebase consent. Pressing start records that the wizard need not be
 * shown again and closes the screen.
 */
package com.zalvono.livecam.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvono.livecam.R;
import com.zalvono.livecam.models.FirebaseManager;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.sylib.gdpr.AgreementInfo;
import com.zalvono.sylib.gdpr.GDPRHelper;
import com.zalvono.sylib.ui3.wizard.AbsWizardActivity;
import com.zalvono.sylib.ui3.wizard.WizardResource;

public class WizardActivity extends AbsWizardActivity implements GDPRHelper.Callbacks {

    @Override
    public void setCustomTheme() {
        // Android requires window features to be requested before any content view is set, so this
        // hook has to run before the layout exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Large screens get a dialog-style theme and keep free rotation; every other screen uses
        // the normal theme and is locked to portrait.
        if (getResources().getBoolean(R.bool.large_screen)) {
            setTheme(R.style.AppTheme_DialogWhenLarge_NoTittleBar);
        } else {
            setTheme(R.style.AppTheme);
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The outcome of this check is delivered to onGDPRAgreed, which this activity implements
        // as the callback.
        GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null, true);
    }

    @Override
    public WizardResource[] getWizardResArray() {
        // Array order is page order: welcome, then pairing, then the final page.
        return new WizardResource[] {
                new WizardResource(R.drawable.intro_1, 0, R.string.str_wizard_welcome, R.string.str_wizard_welcome_msg),
                new WizardResource(R.drawable.intro_2, 0, R.string.str_wizard_pairing, R.string.str_wizard_pairing_msg),
                new WizardResource(R.drawable.intro_3, 0, R.string.str_wizard_go, R.string.str_wizard_go_msg)
        };
    }

    @Override
    public int getIndicatorResId() {
        return R.id.indicator;
    }

    @Override
    public int getPagerResId() {
        return R.id.pager;
    }

    @Override
    public void onStartClick(View view) {
        // The preference is cleared before finishing, so the next launch skips the wizard.
        PrefUtils.setNeedShowWizard(false);
        finish();
    }

    @Override
    public void onLinkAction(View view, String s) {

    }

    @Override
    public void onGDPRAgreed(boolean agreed, @NonNull AgreementInfo agreementInfo, @Nullable Bundle bundle) {
        // Analytics follows only the Firebase part of the agreement, whatever the other choices
        // were.
        FirebaseManager.INSTANCE.setAnalyticsEnabled(agreementInfo.isAgreeFirebase());
    }
}
