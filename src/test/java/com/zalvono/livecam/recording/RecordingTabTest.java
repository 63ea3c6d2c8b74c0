/*
 * Exercises the recordings tab against the stub server: day grouping, empty state, rights pushed
 * by the server, the lock filter, selection, paging, cell reuse, delete and download. Each test
 * logs in and pairs, then places mp4 files in the first camera's folder, timed from yesterday
 * 10:00 onward. It then opens the tab and waits until the RecordingListViewController singleton
 * has loaded and laid out the expected rows. Row 0 is a day header and later rows are recordings,
 * newest first, so row 1 is the latest file. Recordings the phone made itself are added through
 * EdgeManager and are listed among the server's, ordered by start time.
 */
package com.zalvono.livecam.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.livecam.AppTest;
import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.activities.RecordingPlayerActivity;
import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.edge.EdgeProfile;
import com.zalvono.livecam.grid.GridLayoutHeader;
import com.zalvono.livecam.models.EdgeRecModel;
import com.zalvono.livecam.recording.model.RecordingDataSource;
import com.zalvono.livecam.recording.views.RecordingGridView;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.view.MainBottomBar;
import com.zalvono.svslib.core.model.LoginModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import stubs.nas.NasState;

public class RecordingTabTest extends AppTest {
    /**
     * The activity returned by loginAndPair; the helpers use it to find the tab bar, toolbars and
     * menus.
     */
    private MainActivity main;

    @Before
    public void freshList() {
        // the controller is a process-wide singleton: each test starts as a new process would
        RecordingListViewController.getInstance().release();
    }

    @Test
    public void listsTheServersRecordingsUnderTheirDay() throws Exception {
        main = loginAndPair();
        placeRecordings(2);
        RecyclerView list = openTab(3);
        assertTrue(list.getChildAt(0) instanceof GridLayoutHeader);
        assertTrue(list.getChildAt(1) instanceof RecordingGridView);
        assertTrue(list.getChildAt(2) instanceof RecordingGridView);
        // newest first
        assertEquals("10:01:00", text(list.getChildAt(1), R.id.text_time));
        assertEquals("10:00:00", text(list.getChildAt(2), R.id.text_time));

        // Row 2 is rec-0, the 10:00 file. Tapping it starts the player with that recording's id,
        // which the stub server gave as 2.
        list.getChildAt(2).performClick();
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(RecordingPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(2, player.getIntExtra(RecordingPlayerActivity.RECORD_ID, -1));
    }

    @Test
    public void emptyStateAndTheRightsFromTheServer() throws Exception {
        main = loginAndPair();
        // Waits for a loaded list with no rows at all, header included.
        openTab(0);
        assertTrue(main.findViewById(R.id.empty_style_view).isShown());
        assertEquals(SynoUtils.getString(R.string.str_no_event), text(main.findViewById(R.id.main_window), R.id.empty_style_text));

        // the server takes the playback right away (PRIV_REC_PLAYBACK is the third place)
        server.sendCommand("privUpdated 1 001");
        // The push arrives asynchronously, so the test waits until the login model no longer
        // allows playback.
        driver.waitFor(() -> !LoginModel.INSTANCE.getAllowPlayback(), 10000);
        placeRecordings(1);
        ((MainBottomBar) main.findViewById(R.id.panel_bottom_bar)).getTabCamera().performClick();
        driver.settle();
        // Two rows: one header and one cell.
        RecyclerView list = openTab(2);
        list.getChildAt(1).performClick();
        // Without the playback right, the tap shows a message dialog instead of the player. A null
        // started activity confirms that nothing was launched.
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(SynoUtils.getString(R.string.no_permission_play_video), shadowOf(refused).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // and the rights to lock, delete and download: no selection mode
        server.sendCommand("privUpdated 1 000111");
        driver.waitFor(() -> !LoginModel.INSTANCE.getAllowDeleteRec(), 10000);
        driver.settle();
        // Once the delete right is gone, the toolbar's select item is disabled and a long press no
        // longer enters selection mode.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_select).isEnabled());
        list.getChildAt(1).performLongClick();
        assertFalse(main.findViewById(R.id.selection_mode_toolbar).isShown());
    }

    @Test
    public void lockFilterNarrowsTheList() throws Exception {
        main = loginAndPair();
        placeRecordings(2);
        RecyclerView list = openTab(3);
        // Locks row 1, the 10:01 file, from selection mode's bottom menu. The test waits for the
        // server to record the lock, then settles so the list rebinds and shows the lock icon.
        selectAnd(list, 1, R.id.menu_item_lock);
        driver.waitFor(() -> recordings().stream().anyMatch(r -> r.locked), 10000);
        driver.settle();
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.lock_icon).getVisibility());

        // Two rows under the filter means one header plus the single locked recording. The search
        // result bar shows that a filter is active.
        filterLocked(main);
        driver.waitFor(() -> list.getAdapter().getItemCount() == 2, 10000);
        driver.settle();
        assertEquals("10:01:00", text(list.getChildAt(1), R.id.text_time));
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_result_layout).getVisibility());

        // unlocking under the lock filter takes the item off the list
        selectAnd(list, 1, R.id.menu_item_unlock);
        // The list empties entirely, header included, because no day has a locked recording left.
        // The server's state is checked as well.
        driver.waitFor(() -> list.getAdapter().getItemCount() == 0, 10000);
        assertTrue(server.getRecordings().stream().noneMatch(r -> r.locked));
    }

    @Test
    public void aLongPressSelectsTheRecording() throws Exception {
        main = loginAndPair();
        placeRecordings(1);
        RecyclerView list = openTab(2);
        // pressLong, inherited from AppTest, selects adapter position 1, the first cell after the
        // header.
        pressLong(list.getChildAt(1));
        assertTrue(main.findViewById(R.id.selection_mode_toolbar).isShown());
        assertEquals(List.of(1), RecordingListViewController.getInstance().getModel().getSelectedPosition());
        main.findViewById(R.id.selection_mode_cancel).performClick();
    }

    @Test
    public void scrollingToTheEndListsEveryRecordingOnceBesideThePhonesOwn() throws Exception {
        main = loginAndPair();
        // one more than the first page, and one the phone recorded an hour before them
        placePhonesOwnRecordingBefore(placeRecordings(101)[0]);

        // The first load holds 102 rows, headers included. After scrolling to the end, the model
        // holds one header and 102 recordings: the 101 server files and the phone's own.
        RecordingListViewController ctrl = openTabHolding(102);
        RecordingDataSource model = ctrl.getModel();
        ctrl.getRecyclerView().scrollToPosition(model.size() - 1);
        // Scrolling to the last position asks for the next page. The wait ends once the model
        // reports all data loaded and no load running.
        driver.waitFor(() -> model.allDataLoaded() && !model.isLoading(), 10000);
        driver.settle();
        List<Long> starts = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            // getHeaderData has an entry only at header positions (one here) and returns null for
            // a cell, so only recordings' start times are collected.
            if (model.getHeaderData().get(i) == null) {
                starts.add(model.get(i).getStartTime());
            }
        }
        List<Long> newestFirst = new ArrayList<>(starts);
        newestFirst.sort(Comparator.reverseOrder());
        assertEquals(newestFirst, starts);
        // 102 distinct start times means no recording was listed twice across the page boundary
        // and none was lost.
        assertEquals(102, starts.stream().distinct().count());
        // The phone's recording ends an hour before the oldest server file, so it closes the list.
        assertTrue(model.get(model.size() - 1) instanceof EdgeRecModel);
        assertEquals(1, model.getHeaderData().size());
    }

    @Test
    public void aReusedCellShowsNoEarlierRecordingsPicture() throws Exception {
        main = loginAndPair();
        // the server's recordings come without a picture; the phone's own has one
        placePhonesOwnRecordingBefore(placeRecordings(40)[0]);

        // 40 server files, the phone's one and a single header make 42 rows. The phone's recording
        // is the oldest, at position 41.
        RecordingListViewController ctrl = openTabHolding(42);
        RecyclerView list = ctrl.getRecyclerView();
        // Scrolling to the bottom binds the phone's cell, the only one with a picture.
        list.scrollToPosition(41);
        driver.settle();
        // back up to the top, with the cells that leave the screen bound again to other recordings
        while (list.canScrollVertically(-1)) {
            // Moves up a quarter of the list's height per step, so cells leave the screen and are
            // rebound. After each step, every visible server cell must have no drawable.
            list.scrollBy(0, -list.getHeight() / 4);
            for (int i = 0; i < list.getChildCount(); i++) {
                View cell = list.getChildAt(i);
                // getChildAdapterPosition maps a cell to its model position. The phone's own
                // recording is skipped because it keeps its picture.
                if (cell instanceof RecordingGridView && !(ctrl.getModel().get(list.getChildAdapterPosition(cell)) instanceof EdgeRecModel)) {
                    assertNull(((ImageView) cell.findViewById(R.id.recording_thumbnail)).getDrawable());
                }
            }
        }
    }

    @Test
    public void deleteAsksThenRemovesOnTheServer() throws Exception {
        main = loginAndPair();
        File[] files = placeRecordings(3);
        // the first one alone a day earlier
        files[0].setLastModified(files[0].lastModified() - 24 * 3600_000L);
        RecyclerView list = openTab(5);
        // Deleting rec-0 only opens a confirmation, so the server still holds all 3 files at this
        // point.
        selectAnd(list, 4, R.id.menu_item_delete);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(SynoUtils.getString(R.string.delete_select), shadowOf(ask).getMessage().toString());
        assertEquals(3, server.getRecordings().size());

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once confirmed, rec-0's header goes with it, leaving 3 rows: a header plus 10:02 and
        // 10:01.
        driver.waitFor(() -> list.getAdapter().getItemCount() == 3, 10000);
        driver.settle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(List.of("10:02:00", "10:01:00"), List.of(text(list.getChildAt(1), R.id.text_time),
                text(list.getChildAt(2), R.id.text_time)));
        List<NasState.Recording> left = server.getRecordings();
        assertEquals(2, left.size());
        assertTrue(left.stream().noneMatch(r -> r.file.endsWith("rec-0.mp4")));
    }

    @Test
    public void downloadWritesTheFileWhichCannotBeDeletedMeanwhile() throws Exception {
        main = loginAndPair();
        File[] files = placeRecordings(1);
        RecyclerView list = openTab(2);
        selectAnd(list, 1, R.id.menu_item_download);
        // before the app runs on, the download is under way
        selectAnd(list, 1, R.id.menu_item_delete);
        // The delete tapped while the download runs is refused with this message rather than a
        // confirmation.
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(SynoUtils.getString(R.string.str_abort_delete_since_downloading),
                shadowOf(refused).getMessage().toString());

        File saved = new File(SynoUtils.getRecordingDir(), files[0].getName());
        // The copy keeps the server file's name in the recording directory. The test waits for its
        // full length, then compares bytes. The panel still reads 1 of 1, and the server keeps the
        // file.
        driver.waitFor(() -> saved.length() == files[0].length(), 10000);
        assertArrayEquals(Files.readAllBytes(files[0].toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("Downloading 1 of 1", text(main.findViewById(R.id.main_window), R.id.download_text));
        assertEquals(1, server.getRecordings().size());
    }

    @Test
    public void hintPanelShowsTheDownloadsAndCancelsThem() throws Exception {
        main = loginAndPair();
        placeRecordings(2);
        RecyclerView list = openTab(3);
        // A long press selects row 1, then a plain tap adds row 2 while in selection mode, so the
        // download covers two recordings.
        list.getChildAt(1).performLongClick();
        list.getChildAt(2).performClick();
        ((ActionMenuView) main.findViewById(R.id.selection_mode_bottom_menu)).getMenu()
                .performIdentifierAction(R.id.menu_item_download, 0);
        View panel = main.findViewById(R.id.download_hint_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Downloading 1 of 2", text(panel, R.id.download_text));

        // Cancel asks for confirmation first; accepting hides the panel.
        panel.findViewById(R.id.button_cancel).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(SynoUtils.getString(R.string.str_confirm_cancel_download), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals(View.GONE, panel.getVisibility());
        // the second one never started
        assertFalse(new File(SynoUtils.getRecordingDir(), "rec-0.mp4").exists());
    }

    /** Recording files in the camera's folder on the server, yesterday at 10:00, 10:01, ... */
    private File[] placeRecordings(int count) throws Exception {
        // The stub server's folder for its first camera, under its data directory.
        File folder = new File(server.getDataDir(), server.getCameras().get(0).folder);
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -1);
        time.set(Calendar.HOUR_OF_DAY, 10);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        File[] files = new File[count];
        for (int i = 0; i < count; i++) {
            files[i] = new File(folder, "rec-" + i + ".mp4");
            // Each file is 3000 + i bytes with byte i set to i, so the files differ in both length
            // and content; rec-2, for example, is 3002 bytes with bytes[2] = 2.
            byte[] bytes = new byte[3000 + i];
            bytes[i] = (byte) i;
            Files.write(files[i].toPath(), bytes);
            // The modification time is yesterday 10:00 plus i minutes, and the list shows it as
            // the recording's time; rec-1, for example, reads 10:01:00.
            files[i].setLastModified(time.getTimeInMillis() + i * 60_000L);
        }
        return files;
    }

    /** Taps the recordings tab and waits for the list loaded, with this many rows (headers and cells). */
    private RecyclerView openTab(int rows) {
        ((MainBottomBar) main.findViewById(R.id.panel_bottom_bar)).getTabRecording().performClick();
        RecordingListViewController ctrl = RecordingListViewController.getInstance();
        // getChildCount counts only the laid-out views, so rows must all fit on screen. The
        // fragment must also be resumed and no load running.
        driver.waitFor(() -> SynoUtils.getRecordingFragment() != null && SynoUtils.getRecordingFragment().isResumed()
                && !ctrl.getModel().isLoading() && ctrl.getRecyclerView().getChildCount() == rows, 10000);
        return ctrl.getRecyclerView();
    }

    /** Opens the tab and waits until its list holds this many rows, headers included. */
    private RecordingListViewController openTabHolding(int rows) {
        ((MainBottomBar) main.findViewById(R.id.panel_bottom_bar)).getTabRecording().performClick();
        RecordingListViewController ctrl = RecordingListViewController.getInstance();
        // Counts the model's rows instead of laid-out views, so it works for lists longer than the
        // screen.
        driver.waitFor(() -> ctrl.getModel().size() == rows && !ctrl.getModel().isLoading(), 10000);
        return ctrl;
    }

    /** A recording of the phone's own, with its picture, ending an hour before the given file's. */
    private void placePhonesOwnRecordingBefore(File first) throws Exception {
        // the upload that the connection started has found nothing on the phone
        driver.waitFor(() -> ShadowLog.getLogsForTag("EdgeUploadService").stream()
                .anyMatch(log -> log.msg.startsWith("Nothing to upload")), 10000);
        // Adding the row only after that upload run has ended keeps it out of that run. The row
        // lasts 10 minutes and is older than every placed file.
        EdgeProfile edge = new EdgeProfile();
        edge.status = EdgeProfile.EventStatus.API_EVENT_ST_RECORDED;
        edge.stopTime = new Date(first.lastModified() - 3600_000L);
        edge.startTime = new Date(edge.stopTime.getTime() - 600_000L);
        edge.fileName = "LiveCam_edge";
        // The video goes in the edge directory under the bare fileName. The snapshot file is a
        // real PNG from the app's resources, so the cell has a picture to show.
        Files.write(new File(SynoUtils.getEdgeDir(), edge.fileName).toPath(), new byte[3000]);
        Files.copy(new File("src/main/res/drawable/intro_2.png").toPath(), EdgeManager.getSnapshotFile(edge).toPath());
        EdgeManager.getInstance().add(edge);
        // id stays 0 until the manager has stored the row, so a non-zero id shows the insert is
        // done.
        driver.waitFor(() -> edge.id != 0, 10000);
    }

    /** Selects the row with a long press and taps the action in the bottom menu. */
    private void selectAnd(RecyclerView list, int row, int action) {
        // row is a RecyclerView child index, so 0 would be the day header.
        list.getChildAt(row).performLongClick();
        ((ActionMenuView) main.findViewById(R.id.selection_mode_bottom_menu)).getMenu().performIdentifierAction(action, 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
