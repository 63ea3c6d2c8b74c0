package com.zalvono.livecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.camera.CameraOsdOverlaySettingActivity;
import com.zalvono.livecam.camera.CameraSettingsActivity;
import com.zalvono.livecam.camera.RecordingRotatedByDaysSettingsActivity;
import com.zalvono.livecam.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubs.nas.NasState;

public class CameraSettingsTest extends AppTest {
    @Test
    public void nameAndFrameRateAreSavedToTheServerAndKept() {
        CameraSettingsActivity settings = openSettings();
        type(settings, "camera_name", "Porch");
        tap(settings, "camera_fps");
        choose("15");
        done(settings);

        driver.waitFor(MainActivity.class, 10000);
        Map<String, String> saved = camera().params;
        assertEquals("Porch", camera().name);
        // The failure message is the saved stream1 text itself, so a mismatch shows what the
        // server stored; the frame rate is found by substring, not by parsing.
        assertTrue(saved.get("stream1"), saved.get("stream1").contains("\"fps\":15"));
        assertEquals("Porch", PrefUtils.getCameraName());
        assertEquals(15, PrefUtils.getFps());
    }

    @Test
    public void emptyOrInvalidNameIsRefused() {
        CameraSettingsActivity settings = openSettings();
        String paired = camera().name;
        type(settings, "camera_name", "");
        done(settings);
        assertEquals(settings.getString(R.string.error_camera_name_empty), message());

        // The first dialog is dismissed so that message(), which asserts that the latest dialog is
        // showing, fails unless the second save opens a new one.
        ShadowDialog.getLatestDialog().dismiss();
        type(settings, "camera_name", "-Porch");
        done(settings);
        assertEquals(settings.getString(R.string.invalid_name), message());
        // A refused save keeps the settings screen on top and leaves the server's camera name as
        // it was when paired.
        assertEquals(settings, driver.top());
        assertEquals(paired, camera().name);
    }

    @Test
    public void outOfRangeRotationIsRefused() {
        CameraSettingsActivity settings = openSettings();
        tap(settings, "rec_rotate_days_screen");
        Activity days = driver.waitFor(RecordingRotatedByDaysSettingsActivity.class, 10000);
        tap(days, "rec_rotated_by_days_enabled");
        type(days, "rec_rotate_days", "3000");
        days.onBackPressed();
        driver.waitFor(CameraSettingsActivity.class, 10000);

        // 3000 is over the limit, so the app caps it and says so: 3000 becomes 1825, and that
        // value reaches the server with keep-days enabled.
        assertEquals("Rotate by days was set to 1825.", message());
        ShadowDialog.getLatestDialog().dismiss();
        done(settings);
        driver.waitFor(MainActivity.class, 10000);
        assertEquals("true", camera().params.get("enableRecordingKeepDays"));
        assertEquals("1825", camera().params.get("recordingKeepDays"));
    }

    @Test
    public void osdSettingsAreCarriedBackFromTheSubScreen() {
        CameraSettingsActivity settings = openSettings();
        tap(settings, "camera_osd_overlay");
        AppCompatActivity osd = driver.waitFor(CameraOsdOverlaySettingActivity.class, 10000);
        // Checks only the home-as-up bit of the display options; any other bits set do not affect
        // the check.
        assertNotEquals(0, osd.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        tap(osd, "osd_overlay_enable");
        // The first 40 characters are digits, and only those 40 are expected back from PrefUtils,
        // so the text beyond them must be dropped.
        type(osd, "edit_text", "0123456789012345678901234567890123456789-over the limit");
        tap(osd, "osd_position");
        choose("Bottom");
        osd.onBackPressed();
        driver.waitFor(CameraSettingsActivity.class, 10000);

        assertEquals("Enabled", fragment(settings).findPreference("camera_osd_overlay").getSummary().toString());
        done(settings);
        driver.waitFor(MainActivity.class, 10000);
        assertTrue(PrefUtils.isCamOsdOverlayEnabled());
        assertEquals("0123456789012345678901234567890123456789", PrefUtils.getCamOsdOverlayText());
        // The "Bottom" entry picked above is expected to be stored as position 1.
        assertEquals(1, PrefUtils.getCamOsdPosition());
    }

    /** After login, the camera tab's settings button. */
    private CameraSettingsActivity openSettings() {
        loginAndPair();
        // settle returns the top activity, which is the main screen after pairing, so its settings
        // button is looked up there.
        driver.settle().findViewById(R.id.osd_setting).performClick();
        return driver.waitFor(CameraSettingsActivity.class, 10000);
    }

    private NasState.Camera camera() {
        return server.getCameras().get(0);
    }

    private static PreferenceFragmentCompat fragment(Activity activity) {
        return (PreferenceFragmentCompat) ((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.container);
    }

    /** The row of the preference with this key, scrolled into view. */
    private RecyclerView.ViewHolder row(Activity activity, String key) {
        RecyclerView list = fragment(activity).getListView();
        Preference preference = fragment(activity).findPreference(key);
        // The preference's adapter position is needed because findViewHolderForAdapterPosition
        // finds a row only once it is laid out; the scroll and settle make sure it is.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(preference);
        list.scrollToPosition(position);
        driver.settle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private void tap(Activity activity, String key) {
        row(activity, key).itemView.performClick();
        driver.settle();
    }

    private void type(Activity activity, String key, String text) {
        ((EditText) row(activity, key).itemView.findViewById(R.id.inline_edit_text)).setText(text);
    }

    /** Picks an entry of the list dialog on top. */
    private void choose(String entry) {
        // Assumes the latest dialog is an androidx AlertDialog showing a list; any other dialog
        // makes this cast throw.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i).toString())) {
                // There is no break, so every entry whose text matches is clicked, not only the
                // first; the null view is passed as the clicked row.
                list.performItemClick(null, i, i);
            }
        }
        driver.settle();
    }

    private void done(Activity settings) {
        // Clicks the options-menu item with id 0, the action that saves and leaves the screen.
        shadowOf(settings).clickMenuItem(0);
        driver.settle();
    }

    /** The message of the dialog on top. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the view in which an AlertDialog shows its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
