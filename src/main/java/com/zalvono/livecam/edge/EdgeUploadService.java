/*
 * An IntentService that uploads recorded edge clips one at a time while it runs in the foreground
 * under a minimal-priority notification. Each upload intent takes the profile returned by
 * EdgeManager.getEarliestEdge. A profile whose file is missing, or whose clip is shorter than 3
 * seconds, is dropped. Any other finished clip is handed to SrvUploadEdgeTask, whose finish
 * listener sends the same intent again, so the queue drains clip by clip. Two static flags shared
 * by every instance drive this: mUploading turns away intents while a task is running, and mDoNext
 * stops the chain when no profile is left or an upload throws.
 */
package com.zalvono.livecam.edge;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.zalvono.livecam.R;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.statusbar.StatusBarController;
import com.zalvono.livecam.tasks.SrvUploadEdgeTask;
import com.zalvono.livecam.utils.SynoUtils;

import java.io.File;

public class EdgeUploadService extends IntentService {

    private static final String TAG = "EdgeUploadService";
    private static final String NOTIFICATION_CHANNEL_ID = "EdgeUploadChannel";
    private static final int NOTIFICATION_ID = 1;

    public static final String INTENT_UPLOAD = "upload";

    /**
     * Set back to true at the start of each upload() call; cleared when no profile is left or by
     * the exception listener, which keeps doNext from queueing another intent.
     */
    private static boolean mDoNext = true;
    /**
     * True from just before task.execute() until the finish listener runs; it is static so
     * overlapping intents see it while the asynchronous task is still running.
     */
    private static boolean mUploading = false;

    public EdgeUploadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Promoted again in onHandleIntent with the same NOTIFICATION_ID, so repeat calls only
        // replace the one notification.
        startForeground();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        startForeground();

        Log.i(TAG, "Trigger EdgeUploadService");
        Log.i(TAG, "Remaining edge files: " + EdgeManager.getInstance().getEdgeRecordingAmount());
        String action = intent.getAction();
        switch (action) {
            case INTENT_UPLOAD:
                // upload() returns as soon as the task starts, so an intent arriving mid-upload
                // lands here and is dropped; the finish listener's doNext restarts the queue
                // afterwards.
                if (mUploading) {
                    Log.e(TAG, "Still uploading");
                    return;
                }

                if (EdgeManager.getInstance().isNeedUpload()) {
                    upload();
                } else {
                    Log.i(TAG, "Nothing to upload, clear trash file");
                    EdgeManager.clearEdgeFile();
                }
                break;
            default:
                break;
        }
    }

    private void upload() {
        mDoNext = true;
        EdgeProfile earliestEdge = EdgeManager.getInstance().getEarliestEdge();
        if (earliestEdge == null) {
            mDoNext = false;
            return;
        }

        File videoFile = EdgeManager.getVideoFile(earliestEdge);
        // A profile without a file on disk is removed and the chain moves on, so one lost file
        // does not block later clips.
        if (videoFile == null || !videoFile.exists()) {
            Log.e(TAG, "Edge file " + earliestEdge.fileName + " does not exists");
            EdgeManager.getInstance().remove(earliestEdge);
            doNext();
            return;
        }

        // A clip still being recorded is left in place without calling doNext, so nothing retries
        // until another intent arrives.
        if (earliestEdge.isRecording()) {
            return;
        }

        // Duration in milliseconds, e.g. start 10:00:00.000 and stop 10:00:02.500 give 2500, which
        // is under 3000, so the profile is removed without uploading.
        if (earliestEdge.stopTime.getTime() - earliestEdge.startTime.getTime() < 3000) {
            Log.e(TAG, "Edge file " + earliestEdge.fileName + " is too short, skip upload");
            EdgeManager.getInstance().remove(earliestEdge);
            doNext();
            return;
        }

        Log.i(TAG, "Get last profile: " + earliestEdge);
        mUploading = true;
        SrvUploadEdgeTask task = new SrvUploadEdgeTask();
        task.setEdgeProfile(earliestEdge);
        // The profile leaves the queue only on success, and the status bar is reset only if it
        // currently shows an edge-upload failure.
        task.setOnCompleteListener(vo -> {
            EdgeManager.getInstance().remove(earliestEdge);
            if (StatusBarController.INSTANCE.getStatusType() == StatusBarController.StatusType.UPLOAD_EDGE_FAILED) {
                StatusBarController.INSTANCE.setStatusType(StatusBarController.StatusType.NORMAL);
            }
        });
        // On failure the profile stays queued, and the status changes only from NORMAL so other
        // statuses are not overwritten; clearing mDoNext stops the finish listener from retrying
        // straight away.
        task.setOnExceptionListener(e -> {
            if (StatusBarController.INSTANCE.getStatusType() == StatusBarController.StatusType.NORMAL) {
                StatusBarController.INSTANCE.setStatusType(StatusBarController.StatusType.UPLOAD_EDGE_FAILED);
            }
            mDoNext = false;
        });
        task.setOnFinishListener(() -> {
            Log.i(TAG, "Upload finish");
            mUploading = false;
            doNext();
        });
        task.execute();
    }

    /**
     * Re-sends an intent to this service rather than looping, so each clip is handled by its own
     * onHandleIntent call.
     */
    private void doNext() {
        if (mDoNext) {
            Log.d(TAG, "Trigger next upload");
            SynoUtils.startIntentService(this,
                    new Intent(EdgeUploadService.this, EdgeUploadService.class)
                            .setAction(INTENT_UPLOAD));
        }
    }

    private void startForeground() {
        startForeground(NOTIFICATION_ID, getForegroundNotification());
    }

    private Notification getForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(SynoUtils.getString(R.string.seamless_recording))
                .setContentText(SynoUtils.getString(R.string.uploading))
                .setShowWhen(false)
                .setSmallIcon(R.mipmap.app_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        // Notification channels exist only from Android O; re-creating a channel with the same id
        // on later calls leaves the existing one in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        SynoUtils.getString(R.string.seamless_recording),
                        NotificationManager.IMPORTANCE_MIN));
            }
        }

        return builder.build();
    }

}
