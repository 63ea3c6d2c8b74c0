/*
 * Checks and requests the runtime permissions the camera features use, plus access to change
 * system settings. Camera checks always include storage writing and add audio recording when
 * asked. The system-settings path switches on API level 23.
 */
package com.zalvono.livecam.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalvono.livecam.misc.App;

public final class PermUtils {

    /**
     * True only if every listed permission is granted; a single denied entry makes the whole check
     * fail.
     */
    public static boolean hasCamPermission(Activity activity, boolean withAudioPermission) {
        if (withAudioPermission) {
            return hasPermission(activity, Manifest.permission.CAMERA) &&
                    hasPermission(activity, Manifest.permission.RECORD_AUDIO) &&
                    hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return hasPermission(activity, Manifest.permission.CAMERA) &&
                hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Asks for the same set that hasCamPermission checks; the answer arrives in the activity's
     * permission callback with requestCode.
     */
    public static void requestCamPermission(Activity activity, int requestCode, boolean withAudioPermission) {
        String[] permissions;
        if (withAudioPermission) {
            permissions = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        requestPermission(activity, permissions, requestCode);
    }

    /**
     * From API 23, write-settings access is granted through a settings screen rather than a
     * runtime prompt, so Settings.System.canWrite is checked instead of the permission state.
     */
    public static boolean hasSystemPermission(Activity activity) {
        if (23 <= Build.VERSION.SDK_INT) {
            return Settings.System.canWrite(App.getContext());
        } else {
            return hasPermission(activity, Manifest.permission.WRITE_SETTINGS);
        }
    }

    /**
     * On API 23 and above this opens the settings page for this package. The result comes back
     * through onActivityResult with requestCode, not through the permission callback.
     */
    public static void requestSystemPermission(Activity activity, int requestCode) {
        if (23 <= Build.VERSION.SDK_INT) {
            Intent systemPermIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            systemPermIntent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(systemPermIntent, requestCode);
        } else {
            requestPermission(activity, new String[] {Manifest.permission.WRITE_SETTINGS}, requestCode);
        }
    }

    private static boolean hasPermission(Activity activity, String permission) {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, permission);
    }

    private static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
