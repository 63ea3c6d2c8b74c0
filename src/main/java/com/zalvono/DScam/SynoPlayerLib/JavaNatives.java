/*
 * Loads the app's native libraries and prepares the player. init first loads every name listed in
 * two string-array resources, then the library named playerlib. It then copies one audio plugin
 * library from the app's native library directory into the cache as audio/libqtaudio.so, and
 * finally passes encStr to SynoPlayerWrapper.init. A library that fails to load is only logged,
 * and init carries on with the rest.
 */
package com.zalvono.DScam.SynoPlayerLib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class JavaNatives {
    private static final String TAG = JavaNatives.class.getSimpleName();
    /**
     * The libraries are loaded and the plugin file is copied before the wrapper is initialized.
     */
    public static void init(final Context context, final String encStr)
    {
        load(context, R.array.qt_libs);
        load(context, R.array.bundled_libs);
        load("playerlib");

        copyQTPluginLibs(context);

        SynoPlayerWrapper.init(encStr);
    }

    private static void copyFile(String from, String to) throws IOException {
            FileChannel ic = null;
            FileChannel oc = null;
            File src = new File(from);
            File dst = new File(to);

            // An absent destination is created first, and opening the output stream truncates an
            // existing one, so the copy replaces any earlier content.
            if (!dst.exists())
              dst.createNewFile();

            try {
                FileInputStream fis = new FileInputStream(src);
                ic = fis.getChannel();

                FileOutputStream fos = new FileOutputStream(dst);
                oc = fos.getChannel();

                oc.transferFrom(ic, 0, ic.size());
            } finally {
                try {
                    // Errors on close are printed and swallowed, so only failures to open or
                    // transfer reach the caller.
                    if (ic != null) ic.close();
                    if (oc != null) oc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }
    private static void copyQTPluginLibs(final Context context)
    {
        String name = "/libplugins_audio_libqtaudio_opensles.so";
        String src = context.getApplicationInfo().nativeLibraryDir + name;
        Log.i(TAG, "App library path: " + context.getApplicationInfo().nativeLibraryDir);

        String cacheDir = context.getCacheDir().getPath();
        String dst = cacheDir + "/audio/libqtaudio.so";
        Log.i(TAG, "App cache path: " + cacheDir);

        File dir = new File(cacheDir, "audio");
        // The result of mkdir is ignored because it is false when the folder already exists, and
        // the copy still goes ahead.
        dir.mkdir();

        try {
            copyFile(src, dst);
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy library file: " + src);
        }
    }

    static void load(final Context context, final int resourceId) {
        // Each entry is cut down to the bare name that System.loadLibrary expects: "dir/libfoo.so"
        // loses its path, then its leading "lib", then ".so", which leaves "foo".
        for (String lib : context.getResources().getStringArray(resourceId)) {
            if (lib.indexOf('/') > -1)
                lib = lib.substring(lib.lastIndexOf('/') + 1);
            if (lib.indexOf("lib") == 0)
                lib = lib.substring(3);
            if (lib.endsWith(".so"))
                lib = lib.substring(0, lib.length() - 3);

            Log.i(TAG, "loading " + lib);

            try {
                System.loadLibrary(lib);
                Log.i(TAG, "Successfully loaded " + lib);
            } catch (Throwable e) {
                Log.i(TAG, "failed to load " + lib + " " + e);
                e.printStackTrace();
            }
        }
    }

    static void load(final String name) {
        Log.i(TAG, "loading " + name);
        try {
            System.loadLibrary(name);
            Log.i(TAG, "Successfully loaded " + name);
        } catch (Throwable e) {
            Log.i(TAG, "failed to load " + name + " " + e);
            e.printStackTrace();
        }
    }
}
