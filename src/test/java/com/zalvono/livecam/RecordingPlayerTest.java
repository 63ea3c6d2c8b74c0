/*
 * Checks recording playback end to end. Each test logs in and pairs, then places recordings in the
 * server's camera folder with chosen start and stop times. It opens one through the recordings tab
 * and waits on the player and timeline state. recording writes the file and sets the times on the
 * server's record, mp4 builds the minimal file head that carries the video size, open taps the tab
 * and then the matching list item, and drag turns a time offset into touch events scaled by the
 * timeline's displayed range. Times are in seconds except where multiplied by 1000.
 */
package com.zalvono.livecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.DScam.SynoPlayerLib.SynoPlayer;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.activities.RecordingPlayerActivity;
import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.edge.EdgeProfile;
import com.zalvono.livecam.models.EdgeRecModel;
import com.zalvono.livecam.recording.RecordingListViewController;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.view.MainBottomBar;
import com.zalvono.livecam.websockets.CommuWebsocket;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.svslib.core.model.RecModel;
import com.zalvono.svslib.core.model.TimelineRecModel;
import com.zalvono.svslib.ui.TimelineView;
import com.zalvono.svslib.ui.WidgetTimelineCanvas;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import stubs.nas.NasState;

/** Playback of a recording opened from the recordings tab, its timeline, and a snapshot from it. */
public class RecordingPlayerTest extends AppTest {
    /**
     * Seconds, fixed when the test object is built, so each recording is placed relative to the
     * test's start.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Test
    public void opensARecordingFromTheTabAndPlaysIt() throws Exception {
        MainActivity main = loginAndPair();
        // a covers 60 to 50 minutes ago, b 20 to 10 minutes ago, leaving a 30-minute gap.
        NasState.Recording a = recording("a.mp4", now - 3600, now - 3000, 640, 360);
        NasState.Recording b = recording("b.mp4", now - 1200, now - 600, 320, 240);
        RecordingPlayerActivity player = open(main, m -> m.getId() == a.id);
        SynoPlayer synoPlayer = player.findViewById(R.id.synoplayer);
        TimelineView timeline = player.findViewById(R.id.timeline);
        // Waits until the player plays and the timeline lists both recordings.
        driver.waitFor(() -> synoPlayer.isPlaying() && timeline.getTimelineController().getTimelineRec().size() == 2, 10000);
        // The stream URL names the event by a's id.
        assertTrue(synoPlayer.getConfig().getUrl().contains("method=EventStream&version=1&recEvtType=0&mountId=0&eventId=" + a.id));
        List<List<Long>> intervals = new ArrayList<>();
        for (TimelineRecModel rec : timeline.getTimelineController().getTimelineRec()) {
            // Dates are in milliseconds, so they are converted to seconds to compare with the
            // server's times.
            intervals.add(List.of(rec.getStartDate().getTime() / 1000, rec.getStopDate().getTime() / 1000));
        }
        // Both recordings appear, a before b, with the times set on the server.
        assertEquals(List.of(List.of(a.startTime, a.stopTime), List.of(b.startTime, b.stopTime)), intervals);
    }

    @Test
    public void scrollingIntoAGapShowsNoVideoThenPlaysAndSnapshotsTheNextRecording() throws Exception {
        MainActivity main = loginAndPair();
        NasState.Recording a = recording("a.mp4", now - 3600, now - 3000, 640, 360);
        NasState.Recording b = recording("b.mp4", now - 1200, now - 600, 640, 360);
        RecordingPlayerActivity player = open(main, m -> m.getId() == a.id);
        SynoPlayer synoPlayer = player.findViewById(R.id.synoplayer);
        TimelineView timeline = player.findViewById(R.id.timeline);
        driver.waitFor(() -> synoPlayer.isPlaying() && timeline.getTimelineController().getTimelineRec().size() == 2, 10000);
        // Half the distance between starts: ((now-1200)-(now-3600))*1000/2 = 1,200,000 ms, moving
        // the focus from now-3600 to now-2400, which is after a's stop (now-3000) and before b's
        // start (now-1200).
        drag(player.findViewById(R.id.timeline_canvas), (b.startTime - a.startTime) * 1000 / 2);
        // In the gap the player stops and the no-video message shows.
        driver.waitFor(synoPlayer::isStop, 10000);
        View noVideo = player.findViewById(R.id.error_message);
        assertEquals(View.VISIBLE, noVideo.getVisibility());
        long focus = timeline.getFocusDate().getTime() / 1000;
        assertTrue(focus > a.stopTime && focus < b.startTime);
        // The player then goes on to b by itself, and the focus lands on b's start.
        driver.waitFor(() -> synoPlayer.isPlaying() && synoPlayer.getConfig().getUrl().contains("eventId=" + b.id), 10000);
        assertEquals(View.GONE, noVideo.getVisibility());
        assertEquals(b.startTime, timeline.getFocusDate().getTime() / 1000);

        // a snapshot now is timed within the recording that plays
        player.findViewById(R.id.rec_osd_snapshot).performClick();
        driver.waitFor(() -> !server.getSnapshots().isEmpty(), 10000);
        // The snapshot's creation time, in seconds.
        long taken = server.getSnapshots().get(0).createdTm;
        assertTrue(taken >= b.startTime && taken <= b.stopTime);
    }

    @Test
    public void snapshotOfThePausedPictureReachesTheServer() throws Exception {
        MainActivity main = loginAndPair();
        NasState.Recording a = recording("a.mp4", now - 3600, now - 3000, 640, 360);
        RecordingPlayerActivity player = open(main, m -> m.getId() == a.id);
        SynoPlayer synoPlayer = player.findViewById(R.id.synoplayer);
        driver.waitFor(synoPlayer::isPlaying, 10000);
        player.findViewById(R.id.rec_osd_playpause).performClick();
        driver.waitFor(synoPlayer::isPause, 10000);
        // The play/pause image is not selected while paused.
        assertFalse(player.findViewById(R.id.rec_osd_playpause_img).isSelected());
        View snapshot = player.findViewById(R.id.rec_osd_snapshot);
        assertTrue(snapshot.isEnabled());
        snapshot.performClick();
        // The preview shows at once, before the server has the snapshot.
        assertEquals(View.VISIBLE, player.findViewById(R.id.snapshot_preview).getVisibility());
        driver.waitFor(() -> !server.getSnapshots().isEmpty(), 10000);
        NasState.Snapshot saved = server.getSnapshots().get(0);
        // Saved under the paired camera's name with the 640x360 size written into a's file head.
        assertEquals(List.of(server.getCameras().get(0).name, 640, 360),
                List.of(saved.camName, saved.width, saved.height));
        // Recording start in ms plus play position, truncated to seconds: a start of 1000 s and a
        // position of 1500 ms give (1,000,000+1500)/1000 = 1001.
        assertEquals((a.startTime * 1000 + synoPlayer.getPlayTimeMs()) / 1000, saved.createdTm);
    }

    @Test
    public void withoutTheRightToSnapshotRecordingsTheSnapshotButtonStaysOff() throws Exception {
        MainActivity main = loginAndPair();
        NasState.Recording a = recording("a.mp4", now - 3600, now - 3000, 640, 360);
        // the tenth right, a snapshot from a recording, is taken
        driver.waitFor(server::isAppConnected, 10000);
        server.sendCommand("privUpdated 1 0000000001");
        // Waits until the app has applied the new rights.
        driver.waitFor(() -> !LoginModel.INSTANCE.getAllowRecSnapshot(), 10000);
        RecordingPlayerActivity player = open(main, m -> m.getId() == a.id);
        driver.waitFor(((SynoPlayer) player.findViewById(R.id.synoplayer))::isPlaying, 10000);
        assertFalse(player.findViewById(R.id.rec_osd_snapshot).isEnabled());
    }

    @Test
    public void aClosedPlayerNoLongerFollowsTheConnection() throws Exception {
        MainActivity main = loginAndPair();
        NasState.Recording a = recording("a.mp4", now - 3600, now - 3000, 640, 360);
        RecordingPlayerActivity player = open(main, m -> m.getId() == a.id);
        View snapshot = player.findViewById(R.id.rec_osd_snapshot);
        // The view is kept after the player closes so it can be checked later.
        driver.waitFor(snapshot::isEnabled, 10000);
        player.findViewById(R.id.rec_osd_back).performClick();
        driver.waitFor(MainActivity.class, 10000);
        server.stop();
        driver.waitFor(() -> !CommuWebsocket.getInstance().isConnected(), 10000);
        driver.settle();
        // The closed player's button did not react to the lost connection.
        assertTrue(snapshot.isEnabled());
    }

    @Test
    public void playsAnEdgeRecordingFromItsFileWhileTheServerIsAway() throws Exception {
        MainActivity main = loginAndPair();
        // the upload that the connection started has found nothing on the phone
        driver.waitFor(() -> ShadowLog.getLogsForTag("EdgeUploadService").stream()
                .anyMatch(log -> log.msg.startsWith("Nothing to upload")), 10000);
        // The server stops after the upload has run, so the recording below stays on the phone.
        server.stop();
        driver.waitFor(() -> !CommuWebsocket.getInstance().isConnected(), 10000);
        // recorded on the phone while the server could not be reached
        EdgeProfile edge = new EdgeProfile();
        edge.status = EdgeProfile.EventStatus.API_EVENT_ST_RECORDED;
        edge.startTime = new Date((now - 1200) * 1000);
        edge.stopTime = new Date((now - 600) * 1000);
        edge.fileName = "LiveCam_edge";
        File file = new File(SynoUtils.getEdgeDir(), edge.fileName);
        // The edge file gets the same minimal MP4 head as the server's recordings.
        Files.write(file.toPath(), mp4(320, 240));
        EdgeManager.getInstance().add(edge);
        // The id is filled in asynchronously once EdgeManager has taken the profile.
        driver.waitFor(() -> edge.id != 0, 10000);
        // Picks the first list item that is an edge recording.
        RecordingPlayerActivity player = open(main, m -> m instanceof EdgeRecModel);
        SynoPlayer synoPlayer = player.findViewById(R.id.synoplayer);
        TimelineView timeline = player.findViewById(R.id.timeline);
        driver.waitFor(() -> synoPlayer.isPlaying() && !timeline.getTimelineController().getTimelineRec().isEmpty(), 10000);
        // The player reads the local file directly, not a server URL.
        assertEquals(file.getPath(), synoPlayer.getConfig().getUrl());
        TimelineRecModel rec = timeline.getTimelineController().getTimelineRec().get(0);
        assertEquals(List.of(edge.startTime, edge.stopTime), List.of(rec.getStartDate(), rec.getStopDate()));
        // Snapshot stays off for a recording played from the phone.
        assertFalse(player.findViewById(R.id.rec_osd_snapshot).isEnabled());
    }

    /** A recording file placed in the camera's folder on the server, covering start..stop (s). */
    private NasState.Recording recording(String name, long start, long stop, int width, int height)
            throws IOException {
        // The first camera's folder under the server's data directory.
        File folder = new File(server.getDataDir(), server.getCameras().get(0).folder);
        Files.write(new File(folder, name).toPath(), mp4(width, height));
        // The server's record for the file just written; get() throws if the server does not list
        // it.
        NasState.Recording r = server.getRecordings().stream().filter(x -> x.file.endsWith(name)).findFirst().get();
        // no movie header: the stand-in times it by its file dates; this one covers start..stop
        r.startTime = start;
        r.stopTime = stop;
        return r;
    }

    /** The head of an H.264 MP4 as far as its sample entry: 'stsd' holding 'avc1' with the size. */
    private static byte[] mp4(int width, int height) {
        // A 102-byte 'stsd' box: its size, its type, zero version and flags, and an entry count of
        // 1 fill 16 bytes, then an 86-byte 'avc1' entry (16 + 86 = 102) begins with its own size
        // and type.
        ByteBuffer b = ByteBuffer.allocate(102).putInt(102).put("stsd".getBytes()).putInt(0).putInt(1)
                .putInt(86).put("avc1".getBytes());
        // Skips the 24 bytes of reserved and predefined fields that come before width and height
        // in a visual sample entry; both are written as 16-bit values, and every other byte stays
        // zero.
        return b.position(b.position() + 24).putShort((short) width).putShort((short) height).array();
    }

    /** The user opens the recordings tab and taps the recording that matches. */
    private RecordingPlayerActivity open(MainActivity main, Predicate<RecModel> which) {
        ((MainBottomBar) main.findViewById(R.id.panel_bottom_bar)).getTabRecording().performClick();
        RecordingListViewController list = RecordingListViewController.getInstance();
        // A one-element array, so the lambda can hand the found view back.
        View[] item = new View[1];
        driver.waitFor(() -> {
            for (int i = 0; i < list.getModel().size(); i++) {
                // Only items already laid out have a view holder, so the wait lasts until the
                // matching item is on screen.
                RecyclerView.ViewHolder holder = list.getRecyclerView().findViewHolderForAdapterPosition(i);
                if (holder != null && which.test(list.getModel().get(i))) {
                    item[0] = holder.itemView;
                    return true;
                }
            }
            return false;
        }, 10000);
        item[0].performClick();
        return driver.waitFor(RecordingPlayerActivity.class, 10000);
    }

    /** The user drags the timeline on by the given time, once the screen has drawn it (its scale). */
    private static void drag(WidgetTimelineCanvas canvas, long ms) {
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = canvas.getWidth() / 2f, y = canvas.getHeight() / 2f;
        // Pixels per millisecond of the displayed range, e.g. a 720 px wide canvas showing
        // 3,600,000 ms moves 240 px for 1,200,000 ms.
        float dx = ms * canvas.getWidth() / (float) canvas.getDisplayTimeRange();
        long t = SystemClock.uptimeMillis();
        // Presses at the centre, moves left by dx 50 ms later and releases there 50 ms after that.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - dx, y, 0));
    }
}
