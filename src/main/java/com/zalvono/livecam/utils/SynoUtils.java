/*
 * Static helpers shared across the app: resource lookups and dialogs through the application
 * context, storage folders created under external storage, enabled/disabled styling for views and
 * menu items, and the unpair flow. Unpairing starts a server task that deletes the camera and then
 * logs out. On the UI thread it also resets local settings, stops the stream, clears edge data and
 * launches the login redirect in a fresh task. Most helpers read App.getContext(), so they rely on
 * the application context already being set.
 */
package com.zalvono.livecam.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.EmptyGuardActivity;
import com.zalvono.livecam.activities.LoginActivity;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.fragment.CameraFragment;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.models.CameraServiceManager;
import com.zalvono.livecam.models.CmsInfoModel;
import com.zalvono.livecam.net.WebAPI;
import com.zalvono.livecam.recording.RecordingFragment;
import com.zalvono.livecam.recording.RecordingListViewController;
import com.zalvono.livecam.snapshot.SnapshotFragment;
import com.zalvono.livecam.snapshot.SnapshotListViewController;
import com.zalvono.livecam.tasks.LogoutTask;
import com.zalvono.livecam.tasks.SrvCamActionTask;
import com.zalvono.livecam.vos.BasicVo;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.sylib.passcode.PasscodeCommon;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public final class SynoUtils {
    public static final int LOCAL_DS_ID = 0;

    /**
     * Placeholder pattern that formatSynoString fills with an index, giving {0}, {1} and so on.
     */
    private static final String FORMAT_TOKEN = "{%d}";
    private static final String DIR_RECORDING = "Recordings";
    private static final String DIR_SNAPSHOT = "Snapshots";
    private static final String DIR_CACHE = "Cache";
    private static final String DIR_EDGE = "Edge";


    /**
     * Screen density is read once at class load, so App.getContext() must be available before this
     * class is first touched; multiply a dp value by it to get pixels.
     */
    public static float dp = App.getContext().getResources().getDisplayMetrics().density;

    public static String quote(String value) {
        return "\"" + value + "\"";
    }

    public static int getAvailableExternalMemorySizeGB() {
        // The cast truncates toward zero, so 5.9 GB of free space reports 5.
        return (int) byteToGB(getAvailableExternalMemorySizeByte());
    }

    public static long getAvailableExternalMemorySizeByte() {
        // Stays 0 when external storage is not mounted, so callers cannot tell an absent volume
        // from a full one.
        long availableSize = 0;
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Free bytes are the blocks available to the app times the block size, e.g. 1,000,000
            // blocks of 4096 bytes give 4,096,000,000 bytes.
            availableSize = availableBlocks * blockSize;
        }
        return availableSize;
    }

    private static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void showAlertDialogOnErrorCodeException(Activity activity, Exception e) {
        if (activity != null && e != null) {
            // The generic failure text is kept for any other exception and for ERROR_UNKNOWN; only
            // a known ErrorCodeException supplies its own message.
            int strId = R.string.error_operation_failed;
            if (e instanceof ErrorCodeException) {
                Common.ErrInfo errInfo = ((ErrorCodeException) e).getErrInfo();
                if (errInfo != Common.ErrInfo.ERROR_UNKNOWN) {
                    strId = errInfo.getStringResId();
                }
            }

            // No dialog is shown once the activity is finishing, since its window is going away.
            if (activity.isFinishing()) {
                return;
            }

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.str_error)
                    .setMessage(getString(strId))
                    .setPositiveButton(R.string.str_yes, null)
                    .create()
                    .show();
        }
    }

    public static void exitWithComfirm(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.str_exit_confirm)
                .setPositiveButton(R.string.str_yes, (dialog, which) -> SynoUtils.exit(context))
                .setNegativeButton(R.string.str_no, null)
                .show();
    }

    /**
     * Clears the API's known-API list and its cookies, and resets the login singleton, before
     * finishing; the context must be an AppCompatActivity or the cast throws.
     */
    public static void exit(Context context) {
        final WebAPI webAPI = WebAPI.getInstance();

        webAPI.resetKnownAPIs();
        webAPI.clearCookies();

        LoginModel.INSTANCE.reset();

        ((AppCompatActivity) context).finish();
    }

    public static void alert(Context context) {
        Toast.makeText(context, R.string.error_operation_failed, Toast.LENGTH_LONG).show();
    }

    public static void alert(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static Drawable getDrawable(int id) {
        return App.getContext().getResources().getDrawable(id, null);
    }

    public static int getColor(int id) {
        return App.getContext().getResources().getColor(id);
    }

    public static int getDimension(int id) {
        // Rounds up, so a 10.2 px dimension becomes 11.
        return (int) Math.ceil(App.getContext().getResources().getDimension(id));
    }

    public static String getString(@StringRes int id) {
        return App.getContext().getResources().getString(id);
    }

    public static int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name; getIdentifier returns 0 when it is
        // absent, and the height then stays 0.
        int resourceId = App.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = App.getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean isTablet() {
        return App.getContext().getResources().getBoolean(R.bool.is_tablet);
    }

    public static File getAppDir() {
        // Root folder named after the app in external storage; it is null if it cannot be created,
        // and that null flows into every folder built under it.
        return createFolder(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
    }

    public static File getRecordingDir() {
        return createFolder(getAppDir(), DIR_RECORDING);
    }

    public static File getSnapshotDir() {
        return createFolder(getAppDir(), DIR_SNAPSHOT);
    }

    @Nullable
    public static File getEdgeDir() {
        // Nested as app folder/Cache/Edge; if any level fails to be created, the result is null.
        return createFolder(getCacheDir(), DIR_EDGE);
    }

    private static File getCacheDir() {
        return createFolder(getAppDir(), DIR_CACHE);
    }

    @Nullable
    private static File createFolder(File parentDir, String name) {
        if (parentDir == null) {
            return null;
        }

        File folder = new File(parentDir, name);
        // An existing folder is reused; otherwise mkdirs also builds missing parents, and a failed
        // create returns null.
        return (folder.exists() || folder.mkdirs()) ? folder : null;
    }

    /**
     * Joins the elements' string forms with commas and no spaces, e.g. [3, 5, 9] gives "3,5,9"; an
     * empty collection gives an empty string.
     */
    public static String getIds(Collection<?> list) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator iterator = list.iterator();
        if (iterator.hasNext()) {
            stringBuilder.append(iterator.next());
        }
        while (iterator.hasNext()) {
            stringBuilder.append(',');
            stringBuilder.append(iterator.next());
        }
        return stringBuilder.toString();
    }

    public static double byteToGB(long bytes) {
        // Binary gigabytes: 5,368,709,120 bytes divided by 1024 three times gives 5.0.
        return bytes / 1024.0 / 1024.0 / 1024.0;
    }

    public static String getDoubleQuotedString(String string) {
        return "\"" + string + "\"";
    }

    public static void startIntentService(Context context, Intent intent) {
        // From Android O, a service started this way must run in the foreground, and the service
        // then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void setMenuItemEnabled(MenuItem item, boolean status) {
        if (item == null) return;
        item.setEnabled(status);
        if (item.getIcon() == null) return;
        // mutate() keeps the alpha change on this icon rather than on drawable state shared with
        // other uses of the same resource; 77 of 255 is about 30 percent, matching the 0.3 alpha
        // used for views.
        item.getIcon().mutate().setAlpha(status ? 255 : 77);
    }

    public static void setViewEnabled(View view, boolean status) {
        if (view == null) return;

        view.setEnabled(status);
        // Disabled views are dimmed to 30 percent opacity.
        view.setAlpha(status ? 1f : 0.3f);
    }

    public static void doUnPair(boolean keepRec, int alertId) {
        // The server-side delete is started before the local reset; the overload below does the
        // same with alert id 0.
        deleteLiveCamThenLogoutOnServer(keepRec);

        doLocalUnPair(alertId);
    }

    public static void doUnPair(boolean keepRec) {
        deleteLiveCamThenLogoutOnServer(keepRec);

        doLocalUnPair(0);
    }

    public static void doLocalUnPair(int alertId) {
        // Everything runs on the UI thread of the current MainActivity, which must exist. The
        // order is settings reset, stream stop, edge data clear, then the logout screen.
        MainActivity.getInstance().runOnUiThread(() -> {
            resetSettings();
            CameraServiceManager.getInstance().execute(service -> {
                service.stopStream(true);
            });
            EdgeManager.getInstance().clear();
            localLogout(alertId);
        });
    }

    public static CameraFragment getCameraFragment() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            return null;
        }
        // Null when there is no MainActivity, or when no fragment was added with this class's
        // simple name as its tag; the two getters below behave the same way.
        return (CameraFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getSimpleName());
    }

    public static RecordingFragment getRecordingFragment() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            return null;
        }
        return (RecordingFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(RecordingFragment.class.getSimpleName());
    }

    public static SnapshotFragment getSnapshotFragment() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            return null;
        }
        return (SnapshotFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(SnapshotFragment.class.getSimpleName());
    }

    private static void deleteLiveCamThenLogoutOnServer(boolean keepRec) {
        final SrvCamActionTask removeTask = new SrvCamActionTask();
        // Targets the camera id stored in preferences, and passes keepRec through to the delete
        // request.
        removeTask.setId(PrefUtils.getCamId());
        removeTask.setAction(SrvCamActionTask.CAMERA_ACTION_DELETE);
        removeTask.setKeepRec(keepRec);
        removeTask.setOnCompleteListener((BasicVo vo) -> Log.d("SynoUtils", "Delete live cam success"));
        removeTask.setOnExceptionListener(exception -> Log.e("SynoUtils", "Delete live cam fail"));
        // Logout is started from the finish listener, so the server session stays open until the
        // delete task has ended.
        removeTask.setOnFinishListener(() -> {
            LogoutTask logoutTask = new LogoutTask();
            logoutTask.execute();
        });
        removeTask.execute();
    }

    private static void resetSettings() {
        // Turns off the passcode lock, clears cached CMS info and default preferences, and
        // releases the download controller and both list controllers.
        PasscodeCommon.setPasscodeEnable(App.getContext(), false);
        CmsInfoModel.getInstance().resetData();
        PrefUtils.resetDefaultPreference();
        DownloadController.release();
        SnapshotListViewController.getInstance().release();
        RecordingListViewController.getInstance().release();
    }

    private static void localLogout(int alertId) {
        Intent logoutIntent = new Intent(App.getContext(), EmptyGuardActivity.class);
        logoutIntent.putExtra(LoginActivity.INTENT_UNPAIR, true);
        logoutIntent.putExtra(LoginActivity.INTENT_ALERT_ID, alertId);
        logoutIntent.putExtra(Common.INTENT_BUNDLE_KEY_REDIRECT, Common.ACTION_LOGIN);
        // NEW_TASK is required because the activity is started from the application context;
        // CLEAR_TOP removes activities above an existing instance of the target.
        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        App.getContext().startActivity(logoutIntent);
    }

    public static String formatSynoString(String message, String... args) {
        for (int i = 0; i < args.length; ++i) {
            // Replaces each {i} with args[i] in turn, e.g. "{0} of {1}" with ("2", "5") gives "2
            // of 5". Locale.ROOT keeps the index in ASCII digits. An argument that contains a
            // later token is itself replaced in a later pass.
            message = message.replace(String.format(Locale.ROOT, FORMAT_TOKEN, i), args[i]);
        }
        return message;
    }
}
