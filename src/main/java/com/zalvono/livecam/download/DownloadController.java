/*
 * Queues download tasks per download type and runs each type's queue one task at a time. It checks
 * storage write permission before queuing, writes each stream into a file name that does not
 * collide with existing files, and drives a bottom hint panel that shows progress and animates its
 * height. addTask either queues a task or parks it while permission is requested; start clears the
 * type's cancel flag, posts a START event and calls doNextTask, which executes the first pending
 * task. Each task's onPostExecute or onCancelled posts doNextTask again to keep the chain going,
 * and stop ends a type by setting a flag that the copy loop polls. Dialogs and permission requests
 * need a host activity, taken from the top of the stack that callers maintain with pushActivity
 * and popActivity.
 */
package com.zalvono.livecam.download;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import com.zalvono.livecam.R;
import com.zalvono.livecam.events.BusProvider;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.net.ApiRequest;
import com.zalvono.livecam.tasks.AsyncTask;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.SynoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Control all the tasks of downloading recording
 */

public class DownloadController {
    /**
     * Results of getStoragePermissionStatus; NEVER_ASKED means a request was already made here and
     * the platform no longer offers a rationale, so asking again is pointless.
     */
    public static final int GRANTED = 0;
    public static final int DENIED = 1;
    public static final int NEVER_ASKED = 2;

    /**
     * Results for this request code are expected to reach handleRequestPermissionsCallback, which
     * is what resumes or drops the parked tasks.
     */
    public static final int DOWNLOAD_REQUEST_CODE = 1;

    private static final String TAG = DownloadController.class.getSimpleName();
    /**
     * Volatile so that the double-checked locking in getInstance and release publishes a fully
     * built instance to other threads.
     */
    private static volatile DownloadController mInstance = null;
    /**
     * Tasks parked while a permission request is pending, keyed by type; pairs are (task,
     * filename), the reverse order of mTaskHash.
     */
    private HashMap<DownLoadType, ArrayList<Pair<AsyncTask, String>>> mDeniedTaskHash = new HashMap<>();
    /**
     * Per-type queue in insertion order; entries stay after finishing until updateTaskHash clears
     * a fully finished list.
     */
    private HashMap<DownLoadType, ArrayList<Pair<String, AsyncTask>>> mTaskHash = new HashMap<>();
    /**
     * Cancel flag per type, polled by the copy loop in genTask; start or stop must have stored an
     * entry for a type before doNextTask or a task reads it, since it is unboxed to a boolean.
     */
    private HashMap<DownLoadType, Boolean> mIsTaskTypeCanceled = new HashMap<>();
    private DownloadHintPanel mDownloadHintPanel = null;
    /**
     * Full height of the panel content, used as the endpoint of the show and hide animations.
     */
    private int mPanelHeight = SynoUtils.getDimension(R.dimen.selection_mode_bottom_bar_height);
    /**
     * The type whose queue the panel reflects and which the panel's cancel button stops.
     */
    private DownLoadType mCurType = DownLoadType.NONE;
    private boolean mForceHide = false;

    private AlertDialog mNoPermissionAlertDialog = null;
    /**
     * Set after the first request so that a refusal with no rationale is reported as NEVER_ASKED;
     * before any request, the rationale check is false as well.
     */
    private boolean mPermissionRequested = false;
    /**
     * The top entry hosts dialogs and permission requests; while the stack is empty these are
     * skipped.
     */
    private Stack<Activity> mActivityStack = new Stack<>();
    private AlertDialog mErrorDialog = null;
    private ValueAnimator mAnimator;
    /**
     * Visibility that the running animation applies when it ends, compared in
     * setAnimatedVisibility to ignore repeated requests for the same target.
     */
    private int mAnimatorTarget = View.GONE;

    /**
     * Event posted on the bus by fireEvent whenever a type starts or goes idle.
     */
    public class DownloadStatus {
        public DownLoadType mType;
        public Status mStatus;

        public DownloadStatus(DownLoadType type, Status status) {
            mType = type;
            mStatus = status;
        }
    }

    public enum DownLoadType {
        NONE,
        RECORDING,
        SNAPSHOT,
        SNAPSHOT_VIEWER
    }

    public enum Status {
        START,
        /**
         * IDLE is posted when a type is stopped or when updateTaskHash finds every task of the
         * type finished.
         */
        IDLE
    }

    public static DownloadController getInstance() {
        if (mInstance == null) {
            synchronized (DownloadController.class) {
                if (mInstance == null) {
                    mInstance = new DownloadController();
                    Log.i(TAG, "Create a new controller");
                }
            }
        }
        return mInstance;
    }

    /**
     * Stops every queue before dropping the instance, so the next getInstance builds a controller
     * with empty queues and flags.
     */
    public static void release() {
        if (mInstance != null) {
            synchronized (DownloadController.class) {
                if (mInstance != null) {
                    mInstance.stopAllTasks();
                    mInstance = null;
                    Log.i(TAG, "Release this controller");
                }
            }
        }
    }

    /**
     * The stack is last-in first-out: popActivity removes the most recently pushed activity,
     * whichever caller invokes it.
     */
    public void pushActivity(Activity activity) {
        mActivityStack.push(activity);
    }

    public void popActivity() {
        if (!mActivityStack.empty()) {
            mActivityStack.pop();
        }
    }

    /**
     * The panel must be set before updateDownloadPanelVisibility can show anything, since it
     * returns early while the panel is null.
     */
    public void setDownloadHintPanel(DownloadHintPanel panel) {
        mDownloadHintPanel = panel;
        mDownloadHintPanel.findViewById(R.id.button_cancel).setOnClickListener((View view) -> {
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.str_download)
                        .setMessage(R.string.str_confirm_cancel_download)
                        .setPositiveButton(R.string.str_yes, (DialogInterface dlg, int btnId) -> {
                            // Reads mCurType when Yes is pressed, not when the listener was
                            // installed.
                            stopTask(mCurType);
                        })
                        .setNegativeButton(R.string.str_cancel, null)
                        .show();
            }
        });
    }

    public void setCurType(DownLoadType type) {
        mCurType = type;
        updateDownloadPanelVisibility();
    }

    /**
     * Only queues; nothing runs until start. On DENIED the task is parked and permission is
     * requested, on NEVER_ASKED the task is dropped and an error dialog is shown, otherwise it is
     * appended.
     */
    public void addTask(DownLoadType type, AsyncTask task, String filename) {
        // verify the permission before start the task
        int permissionStatus = getStoragePermissionStatus();
        if (DENIED == permissionStatus) {
            if (!mDeniedTaskHash.containsKey(type)) {
                mDeniedTaskHash.put(type, new ArrayList<>());
            }
            // Parked tasks are re-added by resumeAllDeniedTask once the grant arrives.
            mDeniedTaskHash.get(type).add(new Pair<>(task, filename));
            if (getActivity() != null) {
                mPermissionRequested = true;
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, DOWNLOAD_REQUEST_CODE);
            }
            return;
        } else if (NEVER_ASKED == permissionStatus) {
            // We only need to record the error message once.
            if (mNoPermissionAlertDialog == null) {
                // Without an activity nothing is shown and the field stays null, so the next
                // addTask tries again.
                if (getActivity() != null) {
                    mNoPermissionAlertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.str_download)
                            .setMessage(R.string.error_no_external_write_perm)
                            .setPositiveButton(R.string.str_ok, (DialogInterface dlg, int btnId) -> {
                                mNoPermissionAlertDialog = null;
                            })
                            .setOnCancelListener((DialogInterface dlg) -> {
                                mNoPermissionAlertDialog = null;
                            })
                            .show();
                }
            } else if (!mNoPermissionAlertDialog.isShowing()) {
                mNoPermissionAlertDialog.show();
            }
            // In the permanently denied case the task is discarded rather than parked.
            return;
        }

        if (!mTaskHash.containsKey(type)) {
            mTaskHash.put(type, new ArrayList<>());
        }
        // Duplicate filenames are allowed; getNonRepeatedFile gives each download its own file on
        // disk.
        mTaskHash.get(type).add(new Pair<>(filename, task));
    }

    /**
     * Returns silently without permission, leaving queued tasks untouched. START is posted even
     * for a type with an empty queue.
     */
    public void start(DownLoadType type) {
        if (getStoragePermissionStatus() != GRANTED) {
            return;
        }
        // Resetting the flag lets the copy loop and doNextTask proceed after an earlier stop of
        // this type.
        mIsTaskTypeCanceled.put(type, false);
        fireEvent(type, Status.START);
        doNextTask(type);
    }

    public void stopAllTasks() {
        for (DownLoadType type : mTaskHash.keySet()) {
            stop(type);
        }
        updateDownloadPanelVisibility();
    }

    public void stopTask(DownLoadType type) {
        stop(type);
        updateDownloadPanelVisibility();
    }

    /**
     * Also true when no type was ever queued; a list holding only finished tasks counts as
     * non-empty until updateTaskHash clears it.
     */
    public boolean isEmpty() {
        boolean isEmpty = true;
        for (DownLoadType type : mTaskHash.keySet()) {
            if (!mTaskHash.get(type).isEmpty()) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * PENDING and RUNNING entries both count as downloading; only a FINISHED entry with that name
     * is ignored.
     */
    public boolean isFileDownloading(DownLoadType type, String filename) {
        if (!mTaskHash.containsKey(type)) {
            return false;
        }

        boolean isDownloading = false;
        ArrayList<Pair<String, AsyncTask>> taskList = mTaskHash.get(type);
        for (int i = 0; i < taskList.size(); i++) {
            if (filename.equals(taskList.get(i).first) && taskList.get(i).second.getStatus() != AsyncTask.Status.FINISHED) {
                isDownloading = true;
                break;
            }
        }
        return isDownloading;
    }

    public void setForceHide(boolean forceHide) {
        mForceHide = forceHide;
        updateDownloadPanelVisibility();
    }

    public void updateDownloadPanelVisibility() {
        // Pruning first means a fully finished queue is already empty below and hides the panel.
        updateTaskHash();

        if (mDownloadHintPanel == null) {
            return;
        }

        int visibility;
        if (mTaskHash.containsKey(mCurType)) {
            ArrayList<Pair<String, AsyncTask>> taskList = mTaskHash.get(mCurType);
            if (taskList.isEmpty()) {
                visibility = View.GONE;
            } else {
                int finishedNumber = 0;
                for (int i = 0; i < taskList.size(); i++) {
                    if (taskList.get(i).second.getStatus() == AsyncTask.Status.FINISHED) {
                        ++finishedNumber;
                    }
                }
                // Shows the ordinal of the task in progress: 5 tasks with 2 finished gives 3 of 5,
                // and min caps it at the total, so 5 finished of 5 gives 5 of 5.
                mDownloadHintPanel.setCount(Math.min(finishedNumber + 1, taskList.size()), taskList.size());
                if (finishedNumber < taskList.size()) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
            }
        } else {
            visibility = View.GONE;
        }

        if (mForceHide) {
            if (mAnimator != null) {
                // Ending the animation runs its end listener now, so the GONE set next is final
                // and cannot be overwritten later.
                mAnimator.end();
            }
            mDownloadHintPanel.setVisibility(View.GONE);
        } else {
            setAnimatedVisibility(visibility);
        }
    }

    /**
     * Only the first result is read; a denial drops every parked task, a grant re-queues them and
     * starts each type.
     */
    public void handleRequestPermissionsCallback(String[] permissions, int[] grantResults) {
        if (permissions.length > 0 && grantResults.length > 0) {
            if (PackageManager.PERMISSION_DENIED == grantResults[0]) {
                clearAllDeniedTask();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                resumeAllDeniedTask();
            }
        }
    }

    private Activity getActivity() {
        if (!mActivityStack.empty()) {
            return mActivityStack.peek();
        } else {
            return null;
        }
    }

    private void clearAllDeniedTask() {
        mDeniedTaskHash.clear();
    }

    private void resumeAllDeniedTask() {
        for (DownLoadType type : mDeniedTaskHash.keySet()) {
            for (Pair<AsyncTask, String> deniedTask : mDeniedTaskHash.get(type)) {
                // addTask checks permission again, so a task is queued only if the grant is now
                // visible.
                addTask(type, deniedTask.first, deniedTask.second);
            }
            DownloadController.getInstance().start(type);
        }
    }

    /**
     * Builds but does not run the task; callers queue the result with addTask. It copies the
     * stream into a unique file in the type's folder and returns that File, or null on any
     * failure.
     */
    public AsyncTask genTask(ApiRequest<InputStream> streamRequest, String filename, DownLoadType type) {
        return new AsyncTask<Object, Void, File>() {
            @Override
            protected File doInBackground(Object... params) {
                String path = getFolderPath(type);
                // An empty path means the folder was unavailable; getFolderPath has already
                // scheduled the error dialog.
                if (path.isEmpty()) {
                    return null;
                }
                File destFile = getNonRepeatedFile(path, filename);
                // Null here means the filename has no extension.
                if (destFile == null) {
                    return null;
                }

                FileOutputStream fout;
                try {
                    fout = new FileOutputStream(destFile);
                } catch (Exception e) {
                    if (getActivity() != null) {
                        // Dialogs are shown through runOnUiThread because this body posts to the
                        // UI thread instead of touching views directly.
                        getActivity().runOnUiThread(() -> showErrorDialog(e.getMessage()));
                    }
                    return null;
                }
                Log.d(TAG, "Start :" + destFile.toString());
                // Copies in 1 KB chunks; the loop ends at end of stream, on a read of 0, or as
                // soon as the type's cancel flag is set.
                byte[] data = new byte[1024];
                int len;
                // Try-with-resources closes both streams on every exit path, including after the
                // explicit closes below.
                try (fout; InputStream fin = streamRequest.call()) {
                    while ((len = fin.read(data)) > 0 && !mIsTaskTypeCanceled.get(type)) {
                        fout.write(data, 0, len);
                    }
                    fin.close();
                    fout.close();
                    // A cancelled copy leaves a partial file, which is deleted here.
                    if (mIsTaskTypeCanceled.get(type)) {
                        // will be canceled and will call onCancelled
                        Log.d(TAG, String.format("Canceled and delete the file [%s]", destFile.getAbsoluteFile()));
                        destFile.delete();
                    }
                } catch (final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showErrorDialog(SynoUtils.getString(R.string.commfail)));
                    }
                    Log.e(TAG, "Fail to execute download task: reason: " + e.getMessage());
                    // Any stream failure removes the partial file and returns null, so
                    // onPostExecute skips the media scan.
                    if (!destFile.delete()) {
                        Log.e(TAG, "Fail to delete broken file");
                    }
                    return null;
                }
                return destFile;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                Log.d(TAG, "Canceled");
                // delay executing the next task
                Handler handler = new Handler();
                // Posting runs doNextTask in a later message, after this callback has returned.
                handler.post(()->doNextTask(type));
            }

            @Override
            protected void onPostExecute(File result) {
                if (result != null) {
                    Context context;
                    if (getActivity() != null) {
                        // The application context is taken because the scan callback can run after
                        // the activity has gone.
                        context = getActivity().getApplicationContext();
                    } else {
                        // the activity is not available any more
                        context = App.getContext();
                    }

                    // Asks the media scanner to index the new file; on completion a scan broadcast
                    // is sent with the URI it returned.
                    MediaScannerConnection.scanFile(context, new String[] {
                            result.getAbsolutePath()
                    }, null, (String path, Uri uri) -> {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(uri);
                        context.sendBroadcast(mediaScanIntent);
                    });

                    Log.d(TAG, "Done :" + result.toString());
                }

                // delay executing the next task
                Handler handler = new Handler();
                handler.post(()->doNextTask(type));
            }
        };
    }

    /**
     * An unknown type returns without an IDLE event. Running tasks get cancel(false), so their
     * copy loops end through the flag check, and clearing the list keeps pending tasks from ever
     * running.
     */
    private void stop(DownLoadType type) {
        if (!mTaskHash.containsKey(type)) {
            return;
        }
        mIsTaskTypeCanceled.put(type, true);
        for (Pair<String, AsyncTask> pair : mTaskHash.get(type)) {
            if (pair.second.getStatus() == AsyncTask.Status.RUNNING) {
                pair.second.cancel(false);
            }
        }
        mTaskHash.get(type).clear();
        fireEvent(type, Status.IDLE);
    }

    /**
     * Executes the first PENDING task unless an earlier entry is RUNNING, skipping FINISHED
     * entries: [FINISHED, RUNNING, PENDING] starts nothing, while [FINISHED, PENDING, PENDING]
     * executes the second entry.
     */
    public void doNextTask(DownLoadType type) {
        if (!NetworkUtils.isNetworkAvailable()) {
            stopAllTasks();
            // stopAllTasks clears the lists but keeps their keys, so this returns only when no
            // type was ever queued; otherwise the check below returns because the lists are now
            // empty.
            if (mTaskHash.isEmpty()) {
                return;
            }
        }

        if (!mTaskHash.containsKey(type) || mIsTaskTypeCanceled.get(type) || mTaskHash.get(type).isEmpty()) {
            return;
        }

        ArrayList<Pair<String, AsyncTask>> taskList = mTaskHash.get(type);
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).second.getStatus() == AsyncTask.Status.PENDING) {
                taskList.get(i).second.execute();
                break;
            } else if (taskList.get(i).second.getStatus() == AsyncTask.Status.RUNNING) {
                break;
            }
        }

        // Refreshing also prunes fully finished queues and posts their IDLE events.
        updateDownloadPanelVisibility();
    }

    /**
     * Snapshot and snapshot viewer share one folder, and NONE falls back to the app folder. A null
     * root yields an empty string after an error dialog is scheduled.
     */
    private String getFolderPath(DownLoadType type) {
        File rootDir;
        switch (type) {
            case RECORDING:
                rootDir = SynoUtils.getRecordingDir();
                break;
            case SNAPSHOT:
            case SNAPSHOT_VIEWER:
                rootDir = SynoUtils.getSnapshotDir();
                break;
            default:
                rootDir = SynoUtils.getAppDir();
                break;
        }

        if (rootDir == null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showErrorDialog(SynoUtils.getString(R.string.error_operation_failed)));
            }
            return "";
        }
        return rootDir.toString();
    }

    /**
     * Returns null when the name has no dot; otherwise it inserts -N before the extension until
     * the name is free. For example, with clip.mp4 and clip-1.mp4 already present the result is
     * clip-2.mp4, and a.b.jpg splits into a.b and .jpg.
     */
    private File getNonRepeatedFile(String folder, String filename) {
        File newFile = new File(folder, filename);
        // separate the file name into basename and extend name
        int extendNameIndex = filename.lastIndexOf(".");
        if (extendNameIndex < 0) {
            Log.e(TAG, String.format("Can not find the extend name of the file [%s]", filename));
            return null;
        }

        String extendName = filename.substring(extendNameIndex);
        String baseName = filename.substring(0, extendNameIndex);
        int index = 0;
        while (newFile.exists()) {
            ++index;
            newFile = new File(folder, String.format("%s-%d%s", baseName, index, extendName));
        }
        return newFile;
    }

    /**
     * An empty list counts as finished too, so IDLE is posted again for already-empty types on
     * every refresh.
     */
    private void updateTaskHash() {
        for (DownLoadType type : mTaskHash.keySet()) {
            ArrayList<Pair<String, AsyncTask>> taskList = mTaskHash.get(type);
            boolean isTaskListFinished = true;
            for (int i = 0; i < taskList.size(); i++) {
                if (taskList.get(i).second.getStatus() == AsyncTask.Status.FINISHED) {
                    continue;
                } else {
                    isTaskListFinished = false;
                    break;
                }
            }

            if (isTaskListFinished) {
                taskList.clear();
                fireEvent(type, Status.IDLE);
            }
        }
    }

    private int getStoragePermissionStatus() {
        // Below API 23, or with no host activity, the status is reported as GRANTED.
        if (Build.VERSION.SDK_INT >= 23 && getActivity() != null) {
            // Check if we have write permission
            int permission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return GRANTED;
            } else {
                // For example, if the first request is refused with the option not to ask again,
                // the rationale check becomes false while mPermissionRequested is true, giving
                // NEVER_ASKED.
                if (mPermissionRequested && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return NEVER_ASKED;
                } else {
                    return DENIED;
                }
            }
        } else {
            Log.v(TAG, "Permission is granted due to the SDK version");
            return GRANTED;
        }
    }

    private void fireEvent(DownLoadType type, Status status) {
        BusProvider.post(new DownloadStatus(type, status));
    }

    private void setAnimatedVisibility(int visibility) {
        // While an animation runs, the request is compared with its pending target; otherwise it
        // is compared with the panel's current visibility.
        if (mDownloadHintPanel == null || (mAnimator != null && mAnimator.isStarted()
                ? mAnimatorTarget == visibility : mDownloadHintPanel.getVisibility() == visibility)) {
            return;
        }

        if (mAnimator != null && mAnimator.isStarted()) {
            // Ending a running animation applies its old target at once; the animator and its
            // height-update listener are then reused. A new animator is built only when none is
            // running.
            mAnimator.end();
        } else {
            mAnimator = new ValueAnimator();
            mAnimator.setDuration(200);
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimator.addUpdateListener((ValueAnimator valueAnimator) -> {
                int value = (Integer) valueAnimator.getAnimatedValue();
                mDownloadHintPanel.getContentLayout().getLayoutParams().height = value;
                mDownloadHintPanel.getContentLayout().requestLayout();
            });
        }

        // When showing, the panel is made visible first so that growth from 0 can be seen; when
        // hiding, it stays visible until the end listener sets GONE.
        if (visibility == View.VISIBLE) {
            mDownloadHintPanel.setVisibility(visibility);
            mAnimator.setIntValues(0, mPanelHeight);
        } else {
            mAnimator.setIntValues(mPanelHeight, 0);
        }

        // Drops the previous end listener so that only this target is applied; the update listener
        // is kept because it is registered separately.
        mAnimator.removeAllListeners();
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mDownloadHintPanel.setVisibility(visibility);
            }
        });
        mAnimatorTarget = visibility;
        mAnimator.start();
    }

    private void showErrorDialog(String message) {
        // Only one error dialog exists at a time. Messages arriving while it is open are dropped,
        // and a new one is built once it is no longer showing.
        if (mErrorDialog == null || !mErrorDialog.isShowing()) {
            // Built on the activity at the top of the stack when the posted runnable runs; callers
            // check that one exists before posting.
            mErrorDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.str_download)
                    .setMessage(message)
                    .setPositiveButton(R.string.str_ok, (DialogInterface dlg, int btnId) -> {
                        mErrorDialog = null;
                    })
                    .show();
        }
    }
}
