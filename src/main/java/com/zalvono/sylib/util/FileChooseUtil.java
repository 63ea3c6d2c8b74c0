/*
 * Builds intents for picking any file, taking a photo or recording audio, and launches them from a
 * Fragment for a result. Each public method builds its intent and hands it to one shared launcher,
 * which starts it only if some installed activity can handle it. The boolean result tells the
 * caller whether anything was started.
 */
package com.zalvono.sylib.util;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;
import androidx.fragment.app.Fragment;

public class FileChooseUtil {
    private static final String MIME_TYPE_ALL = "*/*";

    public static boolean startActivityToChooseFile(Fragment fragment, int requestCode) {
        return triggerToStartActivityForResult(fragment, getChooseFileIntent(), requestCode);
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean startActivityToTakePhoto(Fragment fragment, Uri uri, int requestCode) {
        return triggerToStartActivityForResult(fragment, getTakePhotoIntent(uri), requestCode);
    }

    @RequiresPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static boolean startActivityToRecordAudio(Fragment fragment, int requestCode) {
        return triggerToStartActivityForResult(fragment, getRecordAudioIntent(), requestCode);
    }

    private static Intent getChooseFileIntent() {
        return getIntentForGetContent(MIME_TYPE_ALL);
    }

    /**
     * Defaults to allowing multiple selection, so the file chooser asks for several items.
     */
    private static Intent getIntentForGetContent(String type) {
        return getIntentForGetContent(type, true);
    }

    private static Intent getIntentForGetContent(String type, boolean isAllowMultiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);

        // EXTRA_ALLOW_MULTIPLE exists only from API 18, so on older devices the flag is skipped
        // and the picker behaves as single-select.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isAllowMultiple);
        }

        return intent;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Intent getTakePhotoIntent(Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null uri leaves out EXTRA_OUTPUT, so no output location is passed to the camera.
        if (uri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // Older platforms need the output URI as clip data to grant the camera write access
                ClipData clipData = ClipData.newRawUri("", uri);
                intent.setClipData(clipData);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        return intent;
    }

    private static Intent getRecordAudioIntent() {
        return new Intent(Media.RECORD_SOUND_ACTION);
    }

    /**
     * The result comes back to the fragment under requestCode. False means no app resolved and
     * nothing was started.
     */
    private static boolean triggerToStartActivityForResult(final Fragment fragment,
                                                           Intent intent, int requestCode) {
        // The fragment must be attached, because getActivity() is dereferenced without a null
        // check.
        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            fragment.startActivityForResult(intent, requestCode);
            return true;
        }
        return false;
    }
}
