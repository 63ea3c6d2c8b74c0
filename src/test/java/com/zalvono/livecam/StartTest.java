/*
 * Checks where the app lands on its first and later launches, using the driver and helpers
 * inherited from AppTest. A first launch shows the wizard with a consent dialog, and agreeing
 * closes it. Reaching the login form then clears the wizard flag, so a restart opens the login
 * form directly.
 */
package com.zalvono.livecam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.zalvono.livecam.activities.LoginActivity;
import com.zalvono.livecam.activities.WizardActivity;
import com.zalvono.livecam.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
    @Test
    public void firstStartShowsWizardAndConsentThenTheLoginForm() {
        assertTrue(driver.launch() instanceof WizardActivity);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.gdpr_consent_agree).performClick();
        driver.settle();
        assertFalse(consent.isShowing());

        toLoginForm();
        assertFalse(PrefUtils.needShowWizard());
    }

    @Test
    public void laterStartGoesStraightToTheLoginForm() {
        toLoginForm();
        assertTrue(restart() instanceof LoginActivity);
    }
}
