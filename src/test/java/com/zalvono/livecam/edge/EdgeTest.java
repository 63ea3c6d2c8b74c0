/*
 * Tests the phone's own store of recordings (the edge store): recording while the server is down
 * and uploading once it is back, rotation by age and by total size, the upload service dropping
 * rows without usable files, and export to the recording folder. Rows are inserted through add,
 * which can also write a zero-filled video file of the given size. Before reading, idle drains the
 * EdgeManager thread, and database reads go through db because Room rejects main-thread queries.
 * State lives in the EdgeManager singleton, its database and the files on disk, and the test reads
 * all three.
 */
package com.zalvono.livecam.edge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalvono.livecam.AppTest;
import com.zalvono.livecam.R;
import com.zalvono.livecam.edge.EdgeProfile.EventStatus;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.models.EdgeRecModel;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubs.nas.NasState;

public class EdgeTest extends AppTest {
    /**
     * Milliseconds in a day, passed to add as how long ago a row began.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * 2^20 = 1,048,576 bytes. Sizes built with it are only stored as fileSize, since those rows
     * are added without files.
     */
    private static final long MB = 1 << 20;
    private EdgeManager edge;
    /**
     * Counter that gives each added row a distinct file name: edge0, edge1, and so on.
     */
    private int names;

    @Before
    public void edgeManager() {
        edge = EdgeManager.getInstance();
    }

    @Test
    public void recordsWhileTheServerIsDownAndUploadsWhenItIsBack() throws Exception {
        loginAndPair().findViewById(R.id.btn_play_stop).performClick();
        driver.waitFor(() -> server.isAppConnected(), 10000);
        server.stop();
        // With the server stopped after the app connected, exactly one row must appear, still in
        // recording state and with its video file already on disk.
        driver.waitFor(() -> db(edge::getEdgeRecordingAmount) == 1, 10000);
        EdgeProfile recording = edge.getCurrenctEdgeProfile();
        assertEquals(EventStatus.API_EVENT_ST_RECORDING, db(edge::getEarliestEdge).status);
        assertTrue(EdgeManager.getVideoFile(recording).exists());
        // longer than the 3 s that an upload asks for
        long started = System.currentTimeMillis();
        driver.waitFor(() -> System.currentTimeMillis() - started > 3500, 10000);

        // The wait needs both conditions: the server holds one upload, and the edge table is empty
        // again because the row is removed once uploaded.
        server.start();
        driver.waitFor(() -> uploads().size() == 1 && db(edge::getEdgeRecordingAmount) == 0, 30000);
        // The assertions read the same profile object taken during the outage, so the manager
        // updated it in place: status recorded, fileSize 4096.
        assertEquals(EventStatus.API_EVENT_ST_RECORDED, recording.status);
        assertEquals(4096, recording.fileSize);
        NasState.Recording upload = uploads().get(0);
        // The server keeps start and stop in whole seconds, so the profile's millisecond Dates are
        // divided by 1000 before comparing.
        assertEquals(recording.startTime.getTime() / 1000, upload.startTime);
        assertEquals(recording.stopTime.getTime() / 1000, upload.stopTime);
        assertEquals(4096, new File(server.getDataDir(), upload.file).length());
        assertFalse(EdgeManager.getVideoFile(recording).exists());
    }

    @Test
    public void rotationKeepsTheDaysAndTheSizeOfTheSettings() throws Exception {
        // Age-only pass with a 7-day limit. The recorded row from 10 days ago is removed along
        // with its file. The locked row from 9 days ago stays, and so does the 1-day-old row.
        PrefUtils.setSeamlessRecordingRotateByDaysEnabled(true);
        PrefUtils.setSeamlessRotateDays(7);
        PrefUtils.setSeamlessRecordingRotateBySizeEnabled(false);
        EdgeProfile old = add(EventStatus.API_EVENT_ST_RECORDED, 10 * DAY, 1, true);
        EdgeProfile locked = add(EventStatus.API_EVENT_ST_LOCKED, 9 * DAY, 1, true);
        EdgeProfile recent = add(EventStatus.API_EVENT_ST_RECORDED, DAY, 1, true);
        edge.rotateEdgeFile();
        long[] left = ids();
        // ids() returns the filtered list's order, which must be the locked row then the recent
        // one.
        assertArrayEquals(new long[] {locked.id, recent.id}, left);
        assertFalse(EdgeManager.getVideoFile(old).exists());

        // The size pass expects to find only its own three rows afterwards, so reset must leave
        // the store empty.
        edge.reset();
        PrefUtils.setSeamlessRecordingRotateByDaysEnabled(false);
        PrefUtils.setSeamlessRecordingRotateBySizeEnabled(true);
        // The three rows total 600 + 300 + 300 = 1200 MB, and rotation drops only the first,
        // leaving 600 MB. The limit of 1 therefore sits between those totals. The first row added
        // is a few milliseconds older than the others, so it is the one that goes.
        PrefUtils.setSeamlessRotateSize(1);
        add(EventStatus.API_EVENT_ST_RECORDED, DAY, 600 * MB, false);
        EdgeProfile second = add(EventStatus.API_EVENT_ST_RECORDED, DAY, 300 * MB, false);
        EdgeProfile third = add(EventStatus.API_EVENT_ST_RECORDED, DAY, 300 * MB, false);
        edge.rotateEdgeFile();
        left = ids();
        assertArrayEquals(new long[] {second.id, third.id}, left);
    }

    @Test
    public void uploadDropsMissingAndShortFilesAndStopsAtARecording() throws Exception {
        // Three rows: one with no file, one with a file but lasting only 2.5 s, and one still
        // recording. The service must drop the first two, keep the recording one, and upload
        // nothing.
        add(EventStatus.API_EVENT_ST_RECORDED, DAY, 1, false);
        EdgeProfile tooShort = add(EventStatus.API_EVENT_ST_RECORDED, DAY, 1, true);
        // 2500 ms is shorter than the 3 s an upload asks for, so this row counts as too short.
        tooShort.stopTime = new Date(tooShort.startTime.getTime() + 2500);
        edge.update(tooShort);
        EdgeProfile recording = add(EventStatus.API_EVENT_ST_RECORDING, DAY, 1, true);
        // Drains the edge thread so the three inserts and the update are stored before the service
        // looks at the table.
        idle();
        Context app = App.getContext();
        SynoUtils.startIntentService(app, new Intent(app, EdgeUploadService.class)
                .setAction(EdgeUploadService.INTENT_UPLOAD));
        // One row left means the service has finished pruning. The settle lets its remaining work
        // run before the files are checked.
        driver.waitFor(() -> db(edge::getEdgeRecordingAmount) == 1, 10000);
        driver.settle();
        long[] left = ids();
        assertArrayEquals(new long[] {recording.id}, left);
        assertFalse(EdgeManager.getVideoFile(tooShort).exists());
        assertTrue(EdgeManager.getVideoFile(recording).exists());
        assertTrue(uploads().isEmpty());
        // A channel named EdgeUploadChannel must exist once the service has run.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("EdgeUploadChannel"));
    }

    @Test
    public void aRecordedFileIsExported() throws Exception {
        EdgeProfile recorded = add(EventStatus.API_EVENT_ST_RECORDED, DAY, 1, true);
        idle();
        File file = EdgeManager.getVideoFile(recorded);
        // The export lands in the shared recording directory as fileName plus VIDEO_FILE_TYPE.
        // Comparing all bytes checks that the copy is complete.
        EdgeManager.downloadEdgeFile(recorded);
        File export = new File(SynoUtils.getRecordingDir(), recorded.fileName + EdgeManager.VIDEO_FILE_TYPE);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(export.toPath()));
    }

    /** Adds a row that began this long ago and lasted a minute, with its file if asked. */
    private EdgeProfile add(EventStatus status, long ago, long size, boolean withFile) throws IOException {
        EdgeProfile profile = new EdgeProfile();
        profile.status = status;
        profile.fileName = "edge" + names++;
        profile.startTime = new Date(System.currentTimeMillis() - ago);
        // A row still recording has no stop time. Any other row ends 60000 ms after its start; for
        // example, a row added with ago = DAY ends 23 h 59 min before now.
        profile.stopTime = status == EventStatus.API_EVENT_ST_RECORDING ? null : new Date(profile.startTime.getTime() + 60000);
        profile.fileSize = size;
        if (withFile) {
            // The file holds size zero bytes at the path getVideoFile gives, so rows with files
            // are given small sizes such as 1.
            Files.write(EdgeManager.getVideoFile(profile).toPath(), new byte[(int) size]);
        }
        edge.add(profile);
        return profile;
    }

    /** Waits until the edge thread has done all it was given. */
    private static void idle() {
        // Finds the looper of the thread named EdgeManager and runs the tasks queued on it so far.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("EdgeManager")) {
                shadowOf(looper).idle();
            }
        }
    }

    private List<EdgeRecModel> list() {
        // Drains the edge thread first, so the read sees every write queued before it.
        idle();
        return db(edge::getFilteredEdgeDataList);
    }

    private long[] ids() {
        return list().stream().mapToLong(m -> m.getEdgeProfile().id).toArray();
    }

    /** Room refuses queries on the main thread, which runs the test. */
    private static <T> T db(Callable<T> query) {
        // Runs the query on a fresh thread and blocks until it finishes. Any exception, including
        // one thrown by the query, fails the test as an AssertionError.
        FutureTask<T> task = new FutureTask<>(query);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<NasState.Recording> uploads() {
        try {
            // The IOException is rethrown unchecked so that the lambdas given to waitFor can call
            // this.
            return server.getUploads();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
