/*
 * Keeps the library of recordings made by EdgeRecorder: each one is a Room row of EdgeProfile plus
 * a video file and a snapshot file in the directory from SynoUtils.getEdgeDir(). A single lazily
 * created instance owns the recorder and one HandlerThread. Recorder start and stop, and every
 * insert, update and delete, are posted to that thread, so they run one at a time in posting order
 * and off the caller's thread. The recorder calls back into createCaptureFile, add, update and
 * rotateEdgeFile as each file opens and closes. After each stop, rotation deletes the oldest
 * unlocked recordings until the age, total-size and free-space limits all pass.
 */
package com.zalvono.livecam.edge;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import com.zalvono.livecam.R;
import com.zalvono.livecam.fragment.CameraFragment;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.models.CameraCaptureManager;
import com.zalvono.livecam.models.EdgeRecModel;
import com.zalvono.livecam.recording.RecordingListViewController;
import com.zalvono.livecam.recording.model.RecordingFilterModel;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SvsDateUtils;
import com.zalvono.livecam.utils.SynoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EdgeManager
{
    public enum EdgeUploadStatus {
        UNKNOWN,
        NON_UPLOAD,
        UPLOAD
    }

    public static final int EDGE_SNAPSHOT_WIDTH = 320;
    public static final int EDGE_SNAPSHOT_HEIGHT = 240;

    /**
     * Files in the edge directory have no extension; this suffix is added only to the copies made
     * by downloadEdgeFile.
     */
    public static final String VIDEO_FILE_TYPE = ".mp4";
    /**
     * A snapshot sits beside its video and is named after it with this suffix appended.
     */
    private static final String SNAPSHOT_FILE_TYPE = ".snapshot";

    private EdgeDAO mEdgeDB;

    private EdgeRecorder mEdgeRecorder;

    /**
     * With mDAOHandler, this thread runs every task passed to post(), so database access and
     * recorder start/stop never overlap.
     */
    private HandlerThread mDAOHandlerThread;
    private Handler mDAOHandler;
    private static volatile EdgeManager mInstance;
    private static final String TAG = EdgeManager.class.getSimpleName();

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the second null check inside the lock stops two threads from each building one.
     */
    public static EdgeManager getInstance()
    {
        if (mInstance == null)
        {
            synchronized (EdgeManager.class)
            {
                if (mInstance == null)
                    mInstance = new EdgeManager();
            }
        }
        return mInstance;
    }

    /**
     * Builds the Room database once, named after the table constant, and keeps only its DAO.
     */
    private EdgeManager()
    {
        // Set the EdgeProfile Database
        mEdgeDB = Room.databaseBuilder(App.getContext(), EdgeDatabase.class, EdgeProfile.TABLE).build().edgeDao();
        mEdgeRecorder = new EdgeRecorder(this);

        // The thread has to be started before getLooper() returns a looper that the handler can
        // bind to.
        mDAOHandlerThread = new HandlerThread(TAG);
        mDAOHandlerThread.start();
        mDAOHandler = new Handler(mDAOHandlerThread.getLooper());
    }

    /**
     * Copies a recording's video into the recording directory on the caller's thread, and does
     * nothing if the source is unreadable or the target directory is not writable.
     */
    public static void downloadEdgeFile(@NonNull EdgeProfile edgeFile)
    {
        File source = getVideoFile(edgeFile);
        File dest = SynoUtils.getRecordingDir();

        if (source == null || !source.canRead() || dest == null || !dest.canWrite()) {
            return;
        }

        // The copy gets the video name plus ".mp4", because names built by getFileName carry no
        // extension.
        dest = new File(dest, source.getName() + VIDEO_FILE_TYPE);
        // An existing copy is never overwritten, so a second download of the same profile is a
        // no-op.
        if (dest.exists()) {
            return;
        }

        // try-with-resources closes both channels, including when the copy throws.
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(dest).getChannel()) {
            in.transferTo(0, in.size(), out);
        } catch (Exception e) {
            Log.e(TAG, "Download edge file failed: " + source.getName());
            e.printStackTrace();
            // A failed copy leaves no partial file behind unless the delete also fails.
            if (dest.exists() && !dest.delete()) {
                Log.e(TAG, "Delete incomplete file failed: " + dest.getName());
            }
        }
    }

    /**
     * Get the video file in Edge Directory by EdgeProfile
     *
     * @return If the file in EdgeDir, then return it, otherwise return null.
     */
    @Nullable
    public static File getVideoFile(EdgeProfile profile)
    {
        // The returned path is built even when no such file exists; EdgeProfile.getFile is the
        // caller that checks existence.
        File edgeDir = SynoUtils.getEdgeDir();
        File videoFile = null;

        if (edgeDir != null && profile != null)
            videoFile = new File(edgeDir, profile.fileName);
        else
            Log.e(TAG, "Can't get edgeDir or profile is null.");

        return videoFile;
    }

    /**
     * Returns null when the edge directory is unavailable, just as getVideoFile does.
     */
    public static File getSnapshotFile(@NonNull EdgeProfile profile)
    {
        File edgeDir = SynoUtils.getEdgeDir();
        if (edgeDir == null) {
            Log.e(TAG, "Can't get edgeDir.");
            return null;
        }

        return new File(edgeDir, profile.fileName + SNAPSHOT_FILE_TYPE);
    }

    /**
     * Deletes every entry in the edge directory but leaves the table rows alone. File.delete fails
     * on a non-empty subdirectory, and that is only logged.
     */
    static void clearEdgeFile()
    {
        File edgeDir = SynoUtils.getEdgeDir();
        if (edgeDir != null && edgeDir.exists())
        {
            String[] fileList = edgeDir.list();
            if (fileList == null)
            {
                Log.e(TAG, "fileList is null!");
                return;
            }

            for (String file : fileList)
            {
                if (new File(edgeDir, file).delete())
                {
                    Log.i(TAG, "Delete Edge File " + file + " success.");
                }
                else
                {
                    Log.e(TAG, "Delete Edge File " + file + " failed.");
                }
            }
        }
        else
        {
            Log.e(TAG, "edgeDir doesn't exist.");
        }
    }

    public boolean isRecording()
    {
        return mEdgeRecorder.isRecording();
    }

    public EdgeProfile getCurrenctEdgeProfile()
    {
        return mEdgeRecorder.getEdgeProfile();
    }

    /**
     * The isRecording check runs inside the posted task, so two quick calls to start() cannot both
     * begin a recording.
     */
    public void start() {
        post(() -> {
            if (isRecording()) {
                return;
            }

            mEdgeRecorder.start();
            setRecIconVisible(true);
        });
    }

    public void stop() {
        post(() -> {
            if (!isRecording()) {
                return;
            }

            mEdgeRecorder.stop();
            setRecIconVisible(false);
        });
    }

    /**
     * The generated id is written back on the handler thread once the insert returns. Reading
     * profile.id from another thread before that task runs still gives 0.
     */
    public void add(EdgeProfile profile) {
        post(() -> profile.id = mEdgeDB.insert(profile));
    }

    /**
     * Only the row delete is queued; the video and snapshot files are deleted at once on the
     * calling thread.
     */
    public void remove(EdgeProfile profile) {
        post(() -> mEdgeDB.delete(profile));
        removeEdgeFile(profile);
    }

    public void update(EdgeProfile profile) {
        post(() -> mEdgeDB.update(profile));
    }

    /**
     * Deletes one earliest row per pass and reposts itself while any row is left. Inside the task,
     * remove() queues its delete before post(this), so each recheck sees the lower count. With 3
     * rows: three deletes run, then a fourth pass finds 0 and stops.
     */
    public void clear() {
        post(new Runnable() {
            @Override
            public void run() {
                if (EdgeManager.this.isNeedUpload()) {
                    EdgeManager.this.remove(EdgeManager.this.getEarliestEdge());
                    post(this);
                }
            }
        });
    }


    /**
     * Drops all rows but leaves their files on disk; clearEdgeFile is what removes files.
     */
    public void reset() {
        post(() -> mEdgeDB.deleteAll());
    }

    /**
     * The quit is queued behind tasks already posted, so those still run; tasks posted after the
     * looper quits are not run.
     */
    public void release() {
        post(() -> mDAOHandlerThread.quit());
    }

    /**
     * Removes one unlocked recording per pass while any rotation rule holds. The queued delete
     * runs before the repost, so each recheck sees the smaller table. It stops early when only
     * locked or recording rows are left.
     */
    public void rotateEdgeFile() {
        post(new Runnable() {
            @Override
            public void run() {
                if (isNeedRotateRecording()) {
                    Log.i(TAG, "start rotate edge file");
                    EdgeProfile profile = getEarliestNotLockEdge();
                    if (profile != null) {
                        remove(profile);
                        // Check if need to rotate again.
                        post(this);
                    }
                }
            }
        });
    }

    private List<EdgeProfile> getEdgeList()
    {
        return mEdgeDB.getAll();
    }

    /**
     * Keeps only finished recordings that lie wholly inside the window, with both ends inclusive.
     * For a window of 10:00–11:00, a row from 10:00 to 10:10 stays, one from 9:55 to 10:05 is
     * dropped, and a row with no stop time is always dropped.
     */
    public List<EdgeProfile> getEdgeList(Date startDate, Date endDate)
    {
        List<EdgeProfile> list = mEdgeDB.getAll();

        list.removeIf((profile) -> {
            if (profile.stopTime == null) {
                return true;
            }

            if (profile.startTime.before(startDate)) {
                return true;
            }

            if (profile.stopTime.after(endDate)) {
                return true;
            }

            return false;
        });

        return list;
    }

    /**
     * A row is listed only if the list view's current filter accepts both its lock state and its
     * date.
     */
    public ArrayList<EdgeRecModel> getFilteredEdgeDataList()
    {
        RecordingFilterModel filter = RecordingListViewController.getInstance().getFilterModel();
        ArrayList<EdgeRecModel> edgeDataList = new ArrayList<>();

        for (EdgeProfile ep : mEdgeDB.getAll()) {
            if (filter.canShowLock(ep) && filter.canShowByDate(ep)) {
                edgeDataList.add(createModel(ep));
            }
        }

        return edgeDataList;
    }

    boolean isNeedUpload()
    {
        return getEdgeRecordingAmount() > 0;
    }

    /**
     * Repairs rows whose status is still RECORDING. A row whose video can't be read is skipped. A
     * row whose duration reads as 0 is removed along with its files. Any other row gets its stop
     * time from the measured duration and is marked RECORDED.
     */
    public void checkToStopIncorrectEdge()
    {
        post(() -> {
            List<EdgeProfile> edgeProfileList = getEdgeList();
            for (EdgeProfile edgeProfile : edgeProfileList)
            {
                if (edgeProfile == null || !edgeProfile.isRecording())
                    continue;

                File videoFile = getVideoFile(edgeProfile);
                if (videoFile == null || !videoFile.canRead())
                    continue;

                long videoLength = getVideoLength(videoFile);
                if (videoLength == 0)
                {
                    remove(edgeProfile);
                }
                else
                {
                    // Example: startTime T and a duration of 600000 ms give a stopTime of T plus
                    // ten minutes.
                    edgeProfile.stopTime = new Date(edgeProfile.startTime.getTime() + videoLength);
                    edgeProfile.status = EdgeProfile.EventStatus.API_EVENT_ST_RECORDED;
                    EdgeManager.getInstance().update(edgeProfile);
                }
            }
        });
    }

    EdgeProfile getEarliestEdge()
    {
        return mEdgeDB.getEarliest();
    }

    public EdgeProfile getEarliestEdge(Date date)
    {
        return mEdgeDB.getEarliest(date);
    }

    private EdgeProfile getEarliestNotLockEdge() {
        return mEdgeDB.getEarliest(EdgeProfile.EventStatus.API_EVENT_ST_RECORDED);
    }

    private EdgeProfile getNewestEdge() {
        return mEdgeDB.getNewest();
    }

    int getEdgeRecordingAmount()
    {
        return mEdgeDB.getCount();
    }

    /**
     * Writes the snapshot before returning the path, so a recording's snapshot is requested before
     * its MediaRecorder exists. Returns null if the edge directory is missing or not writable.
     */
    File createCaptureFile(Date date)
    {
        File edgeDir = SynoUtils.getEdgeDir();
        File file = null;

        if (edgeDir != null && edgeDir.canWrite())
        {
            String filename = getFileName(date);
            Log.i(TAG, "Create Recording file: " + filename);
            file = new File(edgeDir, filename);

            // Take snapshot to snapshot file at first.
            CameraCaptureManager.getInstance().takeEdgeSnapshot(new File(edgeDir, filename + SNAPSHOT_FILE_TYPE));
        }
        else
        {
            Log.e(TAG, "Create file failed.");
        }

        return file;
    }

    private boolean isNeedRotateRecording() {
        // Any one rule is enough to remove another recording.
        return isNeedRotateByDays() || isNeedRotateBySize() || isStorageNotEnough();
    }

    private boolean isNeedRotateByDays() {
        if (!PrefUtils.isSeamlessRecordingRotateByDaysEnabled()) {
            return false;
        }

        // The oldest row that rotation may remove: an old locked row must not make it remove the
        // newer ones.
        EdgeProfile edgeProfile = getEarliestNotLockEdge();
        // The 24L keeps the product in long arithmetic. With 7 days, the cutoff is now minus
        // 604800000 ms, and a row that started before it triggers rotation.
        return edgeProfile != null && (edgeProfile.startTime.getTime() < (System.currentTimeMillis() - PrefUtils.getSeamlessRotateDays() * 24L * 60 * 60 * 1000));
    }

    private boolean isNeedRotateBySize() {
        if (!PrefUtils.isSeamlessRecordingRotateBySizeEnabled()) {
            return false;
        }

        // The total byte size of all rows is converted by byteToGB before it is compared with the
        // preference value.
        return (PrefUtils.getSeamlessRotateSize() < getAllEdgeFileSize());
    }

    private boolean isStorageNotEnough() {
        EdgeProfile newest = getNewestEdge();
        // Needs free space of at least 1.5 times the newest recording. For a 200 MB file that
        // means 300 MB. fileSize stays 0 until a recording stops, so a newest row that is still
        // recording gives a threshold of 0.
        return (newest != null &&
                (SynoUtils.getAvailableExternalMemorySizeByte() < (long) (newest.fileSize * 1.5)));
    }

    private double getAllEdgeFileSize() {
        long fileSizeInBytes = mEdgeDB.getAllFileSize();
        return SynoUtils.byteToGB(fileSizeInBytes);
    }

    private static String getFileName(Date date)
    {
        // The name has a timestamp at one-second resolution and no extension, so two files created
        // in the same second get the same name.
        return SynoUtils.getString(R.string.app_name) + "_" + SvsDateUtils.convertTimestampToDateFmtString(date, "yyyyMMdd_HH_mm_ss");
    }

    /**
     * Either path may be null when the edge directory is unavailable; deleteFile only logs that
     * case.
     */
    private void removeEdgeFile(EdgeProfile profile) {
        deleteFile(getVideoFile(profile));
        deleteFile(getSnapshotFile(profile));
    }

    private void deleteFile(File file) {
        // canWrite() is false for a file that does not exist, so a missing file is logged as a
        // failed delete.
        if (file != null && file.canWrite()) {
            if (file.delete()) {
                Log.i(TAG, "Delete success: " + file);
            } else {
                Log.e(TAG, "Delete failed: " + file);
            }
        } else {
            Log.e(TAG, "Delete failed: edgeDir access failed.");
        }
    }

    /**
     * Maps a row to the list model with station id 0, the camera id from preferences and the
     * status ordinal. Times are converted to seconds.
     */
    private EdgeRecModel createModel(EdgeProfile ep)
    {
        EdgeRecModel model = new EdgeRecModel(ep);
        model.setDsId(0);
        model.setCameraId(PrefUtils.getCamId());
        model.setStatus(ep.status.ordinal());
        model.setStartTime(ep.startTime.getTime()/1000);
        // An unfinished row uses the current time as its stop. Integer division truncates, so
        // 1700000000999 ms becomes 1700000000 s.
        model.setStopTime((ep.stopTime == null ? System.currentTimeMillis() : ep.stopTime.getTime())/1000);
        return model;
    }

    private void setRecIconVisible(boolean isRecording)
    {
        // Without a camera fragment on screen, the icon change is skipped.
        CameraFragment fragment = SynoUtils.getCameraFragment();
        if (fragment == null) return;

        fragment.setRecIconVisible(isRecording);
    }

    /**
     * @return The Video Total Time in mSec
     */
    private long getVideoLength(File videoFile)
    {
        String strVideoLength = "";
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(App.getContext(), Uri.fromFile(videoFile));
                strVideoLength = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            }
            finally
            {
                retriever.release();
            }
        }
        catch (RuntimeException | IOException ignore) {}

        // Missing metadata or a failed read yields 0, which checkToStopIncorrectEdge treats as an
        // empty recording.
        return !TextUtils.isEmpty(strVideoLength) ? Long.parseLong(strVideoLength) : 0;
    }

    /**
     * Every posted task runs on mDAOHandlerThread in the order it was posted.
     */
    private void post(Runnable runnable) {
        mDAOHandler.post(runnable);
    }
}
