package com.zalvono.livecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.livecam.activities.BaseFilterActivity;
import com.zalvono.livecam.activities.LoginActivity;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.activities.SelectBooleanActivity;
import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.net.WebAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import stubs.nas.NasServer;
import stubs.nas.NasState;

/**
 * Runs the app from its launcher against the stand-in NAS server, started in-process on a free
 * loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String ACCOUNT = "admin";
    protected static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected NasServer server;
    protected AppDriver driver = new AppDriver();

    @Before
    public void startServer() throws Exception {
        ShadowLog.stream = System.out;
        Device.install();
        newProcess();
        server = new NasServer(0, folder.getRoot(), ACCOUNT, PASSWORD);
        server.start();
    }

    /**
     * Each test's app is a new process: singletons that hold an earlier app's files (the edge
     * database) or preferences (the web API's certificate setting) are made again.
     */
    private static void newProcess() throws ReflectiveOperationException {
        Field edge = EdgeManager.class.getDeclaredField("mInstance");
        edge.setAccessible(true);
        edge.set(null, null);
        Field webApi = WebAPI.class.getDeclaredField("instance");
        webApi.setAccessible(true);
        webApi.set(null, null);
    }

    @After
    public void stopServer() {
        driver.closeAll();
        server.stop();
    }

    /** A first start: agrees to the privacy statement and leaves the wizard for the login form. */
    protected LoginActivity toLoginForm() {
        Activity wizard = driver.launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            consent.findViewById(R.id.gdpr_consent_agree).performClick();
        }
        ViewPager pager = wizard.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        driver.settle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View start = pager.getChildAt(i).findViewById(R.id.wizard_page_start);
            if (start != null && start.isShown()) {
                start.performClick();
            }
        }
        return driver.waitFor(LoginActivity.class, 10000);
    }

    /** Fills the login form with this server's address (its HTTPS port if HTTPS is ticked) and taps login. */
    protected Activity submitLogin(LoginActivity login, String password) {
        boolean https = ((CheckBox) login.findViewById(R.id.login_field_https_checkbox)).isChecked();
        ((EditText) login.findViewById(R.id.LoginPage_Edit_Address))
                .setText("127.0.0.1:" + (https ? server.getHttpsPort() : server.getPort()));
        ((EditText) login.findViewById(R.id.LoginPage_Edit_Account)).setText(ACCOUNT);
        ((EditText) login.findViewById(R.id.LoginPage_Edit_Password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        driver.allowPermissions();
        return driver.settle();
    }

    /** A new start of the app (its task closed first). */
    protected Activity restart() {
        driver.closeAll();
        driver = new AppDriver();
        return driver.launch();
    }

    /** Taps the view showing this text: in the dialog that shows, else on the top screen. */
    protected void tap(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Activity top = driver.top();
        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow()).getDecorView();
        View view = Launcher.find(root, top.getString(textId));
        if (view == null) {
            throw new AssertionError("nothing shows \"" + top.getString(textId) + "\"");
        }
        view.performClick();
        driver.settle();
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    protected void pressLong(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        driver.settle();
    }

    /** From a first start to the main screen, paired with the server. */
    protected MainActivity loginAndPair() {
        submitLogin(toLoginForm(), PASSWORD);
        return driver.waitFor(MainActivity.class, 20000);
    }

    /** Through the filter screen that the toolbar's filter item opens, sets "locked" to yes. */
    protected void filterLocked(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_filter, 0);
        BaseFilterActivity<?> filter = driver.waitFor(BaseFilterActivity.class, 10000);
        ViewGroup options = filter.findViewById(R.id.filter_options_container);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView title = options.getChildAt(i).findViewById(R.id.text_first_line);
            if (title != null && title.getText().toString().equals(filter.getString(R.string.status_locked))) {
                options.getChildAt(i).findViewById(R.id.layout_container).performClick();
            }
        }
        SelectBooleanActivity select = driver.waitFor(SelectBooleanActivity.class, 10000);
        select.findViewById(R.id.layout_any).performClick();
        select.findViewById(R.id.checktext_yes).performClick();
        select.finish();
        driver.waitFor(BaseFilterActivity.class, 10000);
        filter.findViewById(R.id.filter_button_done).performClick();
        driver.waitFor(MainActivity.class, 10000);
    }

    /** The server's recordings, where a lambda cannot throw. */
    protected List<NasState.Recording> recordings() {
        try {
            return server.getRecordings();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
