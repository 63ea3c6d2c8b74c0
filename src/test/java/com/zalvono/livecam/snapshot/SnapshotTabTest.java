/*
 * Exercises the snapshots tab against the stub server: day grouping, paging, empty state, rights,
 * selection, the viewer closing on disconnect, the lock filter, and delete and download from the
 * viewer. Snapshots are made through the app's own SrvSnapshotSaveTask, and the test waits until
 * the server holds them. openTab then waits for the SnapshotListViewController singleton to finish
 * loading and lay out the expected rows, headers included. Viewer tests wait for the driver to
 * hand back a SnapshotViewerActivity and act on its views.
 */
package com.zalvono.livecam.snapshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.zalvono.livecam.AppTest;
import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.snapshot.model.ThumbDataSource;
import com.zalvono.livecam.tasks.SrvSnapshotSaveTask;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.view.MainBottomBar;
import com.zalvono.svslib.core.model.LoginModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import stubs.nas.NasState;

public class SnapshotTabTest extends AppTest {
    /**
     * The activity returned by loginAndPair; the helpers use it to find the tab bar and menus.
     */
    private MainActivity main;

    @Before
    public void freshList() {
        // the controller is a process-wide singleton: each test starts as a new process would
        SnapshotListViewController.getInstance().release();
    }

    @Test
    public void listsSnapshotsUnderTheirDayAndOpensOne() {
        main = loginAndPair();
        // With dayStep 2, the second snapshot is taken three days ago at 10:01, which gives 4
        // rows: yesterday's header, the 10:00 snapshot, the older day's header, then the 10:01
        // snapshot.
        takeSnapshots(2, 2);
        RecyclerView list = openTab(4);
        // newest first, each under its day
        assertTrue(list.getChildAt(0) instanceof SnapshotGridLayoutHeader);
        assertTrue(list.getChildAt(1) instanceof ThumbnailSnapshotView);
        assertTrue(list.getChildAt(2) instanceof SnapshotGridLayoutHeader);
        assertTrue(list.getChildAt(3) instanceof ThumbnailSnapshotView);

        list.getChildAt(3).performClick();
        SnapshotViewerActivity viewer = driver.waitFor(SnapshotViewerActivity.class, 10000);
        ImageView full = viewer.findViewById(R.id.viewer_full_view);
        // the full image, loaded by Glide from LoadSnapshot with the session cookie
        driver.waitFor(() -> full.getDrawable() instanceof GlideBitmapDrawable, 10000);
        assertEquals("10:01:00", ((TextView) viewer.findViewById(R.id.snapshot_viewer_sub_title)).getText().toString());
        RecyclerView strip = viewer.findViewById(R.id.snapshot_viewer_thumbnail_view_list);
        // The viewer's strip holds both snapshots, not only those of the opened day.
        assertEquals(2, strip.getAdapter().getItemCount());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        main = loginAndPair();
        // 101 snapshots on the same day, a minute apart.
        takeSnapshots(101, 0);
        ((MainBottomBar) main.findViewById(R.id.panel_bottom_bar)).getTabSnapshot().performClick();
        ThumbDataSource model = SnapshotListViewController.getInstance().getModel();
        // the first page: a hundred under one day header
        driver.waitFor(() -> model.getTotal() == 101 && model.size() == 101, 10000);
        // getTotal is the server's count, and size counts the header too. Scrolling to the last
        // loaded row fetches the next page until getSnapshotDataSize, which counts only snapshots,
        // reaches 101.
        SnapshotListViewController.getInstance().getRecyclerView().scrollToPosition(100);
        driver.waitFor(() -> model.getSnapshotDataSize() == 101, 10000);
    }

    @Test
    public void emptyStateAndTheRightsFromTheServer() {
        main = loginAndPair();
        // Waits for a loaded list with no rows at all.
        openTab(0);
        assertTrue(main.findViewById(R.id.empty_style_view).isShown());
        assertEquals(SynoUtils.getString(R.string.str_no_any_snapshot),
                ((TextView) main.findViewById(R.id.empty_style_text)).getText().toString());

        // the server takes the rights to download, lock and delete snapshots: no selection mode
        takeSnapshots(1, 0);
        server.sendCommand("privUpdated 1 000000000000111");
        // The push arrives asynchronously, so the test waits until the login model no longer
        // allows locking snapshots.
        driver.waitFor(() -> !LoginModel.INSTANCE.getAllowSnapshotLock(), 10000);
        ((MainBottomBar) main.findViewById(R.id.panel_bottom_bar)).getTabCamera().performClick();
        driver.settle();
        RecyclerView list = openTab(2);
        // Without these rights, the toolbar's select item is disabled and a long press no longer
        // enters selection mode.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_select).isEnabled());
        list.getChildAt(1).performLongClick();
        assertFalse(main.findViewById(R.id.selection_mode_toolbar).isShown());
    }

    @Test
    public void aLongPressSelectsTheSnapshot() {
        main = loginAndPair();
        takeSnapshots(1, 0);
        RecyclerView list = openTab(2);
        pressLong(list.getChildAt(1));
        assertTrue(main.findViewById(R.id.selection_mode_toolbar).isShown());
        // Exactly one snapshot is selected after the long press.
        assertEquals(1, SnapshotListViewController.getInstance().getModel().getSelectedSize());
        main.findViewById(R.id.selection_mode_cancel).performClick();
    }

    @Test
    public void viewerClosesWhenTheConnectionDrops() {
        main = loginAndPair();
        takeSnapshots(1, 0);
        openTab(2).getChildAt(1).performClick();
        driver.waitFor(SnapshotViewerActivity.class, 10000);
        server.stop();
        // Stopping the server drops the connection, and the viewer must close, leaving the main
        // activity on top.
        driver.waitFor(MainActivity.class, 10000);
    }

    @Test
    public void lockFilterNarrowsTheList() {
        main = loginAndPair();
        takeSnapshots(2, 0);
        RecyclerView list = openTab(3);
        // Locks row 1, the newer 10:01 snapshot. The test waits for the server to record the lock,
        // then settles so the cell rebinds and shows its lock mark.
        selectFirstAnd(list, R.id.menu_item_lock);
        driver.waitFor(() -> server.getSnapshots().stream().anyMatch(s -> s.locked), 10000);
        driver.settle();
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.snapshot_locked).getVisibility());

        filterLocked(main);
        // Two rows under the filter are a header plus the locked snapshot. getTotal counts only
        // the filtered snapshots, and position 1 is that snapshot because 0 is the header.
        driver.waitFor(() -> list.getAdapter().getItemCount() == 2, 10000);
        assertEquals(1, SnapshotListViewController.getInstance().getModel().getTotal());
        assertTrue(SnapshotListViewController.getInstance().getModel().get(1).isLocked());

        // unlocking under the lock filter takes the item off the list
        selectFirstAnd(list, R.id.menu_item_unlock);
        // Unlocking empties the list, header included, and the server keeps no locked snapshot.
        driver.waitFor(() -> list.getAdapter().getItemCount() == 0, 10000);
        assertTrue(server.getSnapshots().stream().noneMatch(s -> s.locked));
    }

    @Test
    public void deleteInTheViewerAsksRemovesOnTheServerAndClosesIt() {
        main = loginAndPair();
        takeSnapshots(1, 0);
        RecyclerView list = openTab(2);
        list.getChildAt(1).performClick();
        SnapshotViewerActivity viewer = driver.waitFor(SnapshotViewerActivity.class, 10000);
        ActionMenuView menu = viewer.findViewById(R.id.snapshot_action_bottom_menu);
        menu.getMenu().performIdentifierAction(R.id.menu_item_delete, 0);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The delete only opens a confirmation, so the server still holds the snapshot.
        assertEquals(SynoUtils.getString(R.string.delete_select), shadowOf(ask).getMessage().toString());
        assertEquals(1, server.getSnapshots().size());

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // no snapshot is left: the viewer closes
        driver.waitFor(MainActivity.class, 10000);
        // The tab's list behind the viewer has emptied as well.
        assertEquals(0, server.getSnapshots().size());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void downloadInTheViewerWritesTheFile() throws Exception {
        main = loginAndPair();
        takeSnapshots(1, 0);
        openTab(2).getChildAt(1).performClick();
        SnapshotViewerActivity viewer = driver.waitFor(SnapshotViewerActivity.class, 10000);
        ActionMenuView menu = viewer.findViewById(R.id.snapshot_action_bottom_menu);
        menu.getMenu().performIdentifierAction(R.id.menu_item_download, 0);
        NasState.Snapshot snap = server.getSnapshots().get(0);
        File source = new File(server.getDataDir(), snap.file);
        // The copy keeps the server file's base name in the phone's snapshot directory.
        File saved = new File(SynoUtils.getSnapshotDir(), new File(snap.file).getName());
        // the viewer's toast also follows the controller's idle event, so the file is waited for too
        driver.waitFor(() -> saved.length() == source.length()
                && viewer.getString(R.string.note_snapshot_saved).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The bytes must match the server's file exactly.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));
    }

    /** Snapshots saved by the app, yesterday at 10:00, 10:01, ..., each one dayStep days before the last. */
    private void takeSnapshots(int count, int dayStep) {
        // Snapshots already on the server, so the wait below targets saved + count even when
        // called after earlier ones.
        int saved = server.getSnapshots().size();
        // One 64×48 bitmap filled with a single colour is used for every snapshot.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -1);
        time.set(Calendar.HOUR_OF_DAY, 10);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        for (int i = 0; i < count; i++) {
            // Each task saves the picture under the camera name with this time. The time then
            // moves back dayStep days and forward one minute: with dayStep 0 the times are 10:00,
            // 10:01, ..., and with dayStep 2 the second is three days ago at 10:01.
            SrvSnapshotSaveTask.create(PrefUtils.getCameraName(), time.getTime(), picture).execute();
            time.add(Calendar.DAY_OF_MONTH, -dayStep);
            time.add(Calendar.MINUTE, 1);
        }
        driver.waitFor(() -> server.getSnapshots().size() == saved + count, 10000);
    }

    /** Selects the first snapshot with a long press and taps the action in the bottom menu. */
    private void selectFirstAnd(RecyclerView list, int action) {
        // Child 1 is the first cell after the day header.
        list.getChildAt(1).performLongClick();
        ((ActionMenuView) main.findViewById(R.id.selection_mode_bottom_menu)).getMenu().performIdentifierAction(action, 0);
    }

    /** Taps the snapshots tab and waits for the list loaded, with this many rows (headers and cells). */
    private RecyclerView openTab(int rows) {
        ((MainBottomBar) main.findViewById(R.id.panel_bottom_bar)).getTabSnapshot().performClick();
        SnapshotListViewController ctrl = SnapshotListViewController.getInstance();
        // getChildCount counts only the laid-out views, so rows must all fit on screen. The
        // fragment must also be resumed and no load running.
        driver.waitFor(() -> SynoUtils.getSnapshotFragment() != null && SynoUtils.getSnapshotFragment().isResumed()
                && !ctrl.getModel().isLoading() && ctrl.getRecyclerView().getChildCount() == rows, 10000);
        return ctrl.getRecyclerView();
    }
}
