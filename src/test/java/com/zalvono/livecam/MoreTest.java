/*
 * Each test logs in and pairs through AppTest unless it starts at the login form. It then taps
 * on-screen texts or clicks views found by id, and waits through the driver for the expected
 * activity or server state. Checks cover both the screen, through assertShows, and stored state:
 * pairing in PrefUtils, analytics in FirebaseManager and the GDPR agreement, and sessions and
 * cameras on the server.
 */
package com.zalvono.livecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.zalvono.livecam.accountsettings.AccountSettingsActivity;
import com.zalvono.livecam.activities.DataAnalyticsSettingsActivity;
import com.zalvono.livecam.activities.LoginActivity;
import com.zalvono.livecam.activities.LoginSettingsActivity;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.activities.SettingsActivity;
import com.zalvono.livecam.models.FirebaseManager;
import com.zalvono.livecam.net.WebAPI;
import com.zalvono.livecam.ui.InlineEditTextPreference;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.svslib.core.util.SVSUtils;
import com.zalvono.sylib.gdpr.GDPRHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The More tab (unpair, about), account settings and the login screen's settings. */
public class MoreTest extends AppTest {
    @Test
    public void unpairFreesTheCameraAndShowsTheLoginScreen() {
        loginAndPair();
        tap(R.string.str_more);
        // The More tab shows the server's address.
        assertShows("127.0.0.1:" + server.getPort());
        tap(R.string.str_unpair);
        // The first question after Unpair is confirmed and the second one is declined.
        tap(R.string.str_yes);
        tap(R.string.str_no);
        LoginActivity login = driver.waitFor(LoginActivity.class, 10000);
        // logged out: the session ended on the server, the cookies cleared
        driver.waitFor(() -> server.getCameras().isEmpty() && server.getSessionCount() == 0
                && WebAPI.getInstance().getSessionId().isEmpty(), 10000);
        assertFalse(PrefUtils.isPaired());
        // The login form comes back with its password field empty.
        assertEquals("", ((EditText) login.findViewById(R.id.LoginPage_Edit_Password)).getText().toString());
    }

    @Test
    public void unpairByTheServerShowsItsAlertOnTheLoginScreen() {
        loginAndPair();
        // Waits for the connection first, since the server's command goes to the connected app.
        driver.waitFor(server::isAppConnected, 10000);
        server.sendCommand("unpairCamera");
        LoginActivity login = driver.waitFor(LoginActivity.class, 10000);
        // The alert message is the unpaired-by-server string with the app name filled in.
        assertEquals(SynoUtils.formatSynoString(login.getString(R.string.error_unpaired_by_svs),
                login.getString(R.string.app_name)), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        loginAndPair();
        tap(R.string.str_more);
        tap(R.string.str_about);
        driver.waitFor(SettingsActivity.class, 10000);
        assertShows(SVSUtils.INSTANCE.getAppVersionString());
        assertShows(FirebaseManager.INSTANCE.getSummary());
    }

    @Test
    public void wrongPasswordIsCorrectedFromTheStatusBar() {
        MainActivity main = loginAndPair();
        // The password changes on the server while the app stays logged in with the old one.
        server.setPassword("changed");
        TextView bar = main.findViewById(R.id.disconnect_bar_text);
        // Waits until the disconnect bar shows the expired-connection text.
        driver.waitFor(() -> main.getString(R.string.error_connect_expired).equals(bar.getText().toString()), 10000);
        driver.settle();
        tap(R.string.str_view_more);
        tap(R.string.str_open_settings);
        AccountSettingsActivity settings = driver.waitFor(AccountSettingsActivity.class, 10000);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        ((InlineEditTextPreference) fragment.findPreference("password")).getEditText().setText("changed");
        // Nothing reconnects until Done is tapped.
        assertFalse(server.isAppConnected());
        tap(R.string.done);
        driver.waitFor(MainActivity.class, 20000);
        driver.waitFor(server::isAppConnected, 20000);
    }

    @Test
    public void analyticsChoiceIsStored() {
        toLoginForm().findViewById(R.id.login_setting).performClick();
        // settle returns the top activity.
        assertTrue(driver.settle() instanceof LoginSettingsActivity);
        assertShows(FirebaseManager.INSTANCE.getSummary());
        // The value one tap should switch to: the opposite of the current one.
        boolean enabled = !FirebaseManager.INSTANCE.isAnalyticsEnabled();
        // The summary the settings screen should show once the choice is made.
        String summary = driver.top().getString(enabled ? R.string.common_on : R.string.common_off);
        tap(R.string.str_usage_data);
        Activity analytics = driver.waitFor(DataAnalyticsSettingsActivity.class, 10000);
        // Tapping the row toggles the choice, which must then agree in three places: the switch,
        // FirebaseManager and the stored GDPR agreement.
        analytics.findViewById(R.id.data_analytics_layout).performClick();
        assertEquals(enabled, ((Switch) analytics.findViewById(R.id.data_analytics_switch)).isChecked());
        assertEquals(enabled, FirebaseManager.INSTANCE.isAnalyticsEnabled());
        assertEquals(enabled, GDPRHelper.getAgreementInfo(analytics).isAgreeFirebase());
        analytics.onBackPressed();
        assertShows(summary);

        // kept at the next start
        restart().findViewById(R.id.login_setting).performClick();
        assertShows(summary);
    }

    /**
     * Searches only the top activity's window, not dialogs; the missing text becomes the failure
     * message.
     */
    private void assertShows(String text) {
        driver.settle();
        assertNotNull(text, Launcher.find(driver.top().getWindow().getDecorView(), text));
    }
}
