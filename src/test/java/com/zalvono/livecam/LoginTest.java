/*
 * Exercises the login form against the NAS server that AppTest provides, using its driver, folder,
 * account and helpers. Each test fills or submits the form, waits through the driver for an alert
 * or an activity, then checks what the server recorded: paired cameras and session counts. address
 * submits a typed server address. shownAlert waits for a real alert, dismissMessage reads and
 * closes one, and enterCode answers the one-time-code question. Two tests restart the server on
 * the same port and data folder, so the stored address still reaches it but its old sessions are
 * gone.
 */
package com.zalvono.livecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalvono.livecam.activities.LoginActivity;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.misc.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubs.nas.NasServer;

public class LoginTest extends AppTest {
    @Test
    public void loginPairsAndOpensTheMainScreen() {
        loginAndPair();
        // Exactly one camera ended up paired on the server.
        assertEquals(1, server.getCameras().size());
    }

    @Test
    public void wrongInputStaysOnTheFormWithItsMessage() {
        LoginActivity login = toLoginForm();
        // A password other than the server's.
        submitLogin(login, "wrong");
        assertEquals(login.getString(R.string.error_invalid_account), dismissMessage());

        address(login, "no host");
        assertEquals(login.getString(R.string.str_invalid_url), dismissMessage());

        // an empty address does nothing
        address(login, "");
        // The latest alert is still the one just dismissed; it is not showing, so no new alert
        // appeared.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Built before the stop, so the address names the port that is now closed.
        String address = "127.0.0.1:" + server.getPort();
        server.stop();
        address(login, address);
        assertEquals(login.getString(R.string.error_network_not_available), dismissMessage());
        // The failed attempt leaves the form on top, and nothing was paired.
        assertSame(login, driver.top());
        assertTrue(server.getCameras().isEmpty());
    }

    @Test
    public void oneTimeCodeIsAskedWhenTheServerWantsOne() {
        server.setOtp("123456");
        submitLogin(toLoginForm(), PASSWORD);
        // Back leaves the question up: only its buttons end the login
        shownAlert().onBackPressed();
        // The first code is wrong, so the question comes back with the error_otp_incorrect title;
        // the second code matches the server's.
        enterCode(R.string.enter_otp_code, "111111");
        enterCode(R.string.error_otp_incorrect, "123456");
        driver.waitFor(MainActivity.class, 20000);
        assertEquals(1, server.getCameras().size());
    }

    @Test
    public void nextStartLogsInByItself() throws Exception {
        loginAndPair();
        // the server starts again: the old session is gone
        int port = server.getPort();
        server.stop();
        // Same port and data folder, so the address the app saved still reaches it.
        server = new NasServer(port, folder.getRoot(), ACCOUNT, PASSWORD);
        server.start();

        restart();
        MainActivity main = driver.waitFor(MainActivity.class, 10000);
        // The main screen was started with the action for a login done from the main screen.
        assertEquals(LoginActivity.LOGIN_AT_MAINACTIVITY, main.getIntent().getAction());
        driver.waitFor(server::isAppConnected, 20000);
        // Exactly one session: the one the app opened by itself.
        assertEquals(1, server.getSessionCount());
    }

    @Test
    public void aClosedMainScreenTriesNoMoreLogins() throws Exception {
        loginAndPair();
        int port = server.getPort();
        server.stop();
        // the next start's login fails while the server is away, and would be tried again
        restart();
        driver.waitFor(MainActivity.class, 10000);
        driver.closeAll();
        server = new NasServer(port, folder.getRoot(), ACCOUNT, PASSWORD);
        server.start();
        // Advances the main looper by twice Common.RECONNECT_MS, so any retry scheduled at that
        // interval would already have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * Common.RECONNECT_MS));
        driver.settle();
        // No session means closing the screens stopped the retries.
        assertEquals(0, server.getSessionCount());
    }

    @Test
    public void httpsWithVerifiedCertificateAsksToAcceptItsFingerprint() {
        LoginActivity login = toLoginForm();
        ((CheckBox) login.findViewById(R.id.login_field_https_checkbox)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.LoginPage_ChkBox_Verify_Cer)).setChecked(true);
        submitLogin(login, PASSWORD);
        AlertDialog question = shownAlert();
        // The question shows the fingerprint of the certificate the server presents.
        assertTrue(shadowOf(question).getMessage().toString().contains(server.getCertificateFingerprint()));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitFor(MainActivity.class, 20000);
        driver.waitFor(server::isAppConnected, 20000);
        assertEquals(1, server.getCameras().size());
    }

    /**
     * Types the address, taps login and settles, leaving any alert for the caller to read.
     */
    private void address(LoginActivity login, String address) {
        ((EditText) login.findViewById(R.id.LoginPage_Edit_Address)).setText(address);
        login.findViewById(R.id.btn_login).performClick();
        driver.settle();
    }

    /** The message of the alert that shows, which is then closed. */
    private String dismissMessage() {
        AlertDialog dialog = shownAlert();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        return message;
    }

    /** The alert that shows (not the progress dialog), once one does. */
    private AlertDialog shownAlert() {
        driver.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog subclass, so it has to be excluded explicitly.
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        }, 10000);
        // The same dialog the wait found.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void enterCode(int titleId, String code) {
        AlertDialog dialog = shownAlert();
        // Checks the dialog's title against the given string before typing the code and
        // confirming.
        assertEquals(driver.top().getString(titleId), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.otp)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
    }
}
