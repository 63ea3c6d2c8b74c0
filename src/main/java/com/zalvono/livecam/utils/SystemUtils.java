/*
 * Reads and writes the system screen brightness and brightness mode through Settings.System, and
 * finds a display name for the device. The setters return silently on out-of-range values, and
 * writing these settings needs the write-settings permission.
 */
package com.zalvono.livecam.utils;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.provider.Settings;

import com.zalvono.livecam.misc.App;

// This class is used to encapsulate system related Utils

public class SystemUtils {
    public static int getBrightnessMode() {
        // Defaults to automatic mode when the setting is absent.
        return Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    public static void setBrightnessMode(int mode) {
        // Accepts only 0 (manual) up to the automatic constant (1).
        if (mode < 0 || Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC < mode) {
            return;
        }
        Settings.System.putInt(App.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    public static int getBrightness() {
        // A missing value reads as full brightness, 255.
        return Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    public static void setBrightness(int brightness) {
        if (brightness < 0 || 255 < brightness) {
            return;
        }
        Settings.System.putInt(App.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public static String getDeviceName() {
        // Falls back from the settings entry to the Bluetooth adapter name to Build.MODEL,
        // treating null and empty alike; a missing Bluetooth adapter throws inside the try and is
        // ignored.
        String deviceName = null;

        try {
            deviceName = Settings.System.getString(App.getContext().getContentResolver(), "device_name");
        } catch (Exception e) {
        }

        if (null == deviceName || deviceName.isEmpty()) {
            try {
                BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
                deviceName = myDevice.getName();
            } catch (Exception e) {
            }
        }

        if (null == deviceName || deviceName.isEmpty()) {
            deviceName = Build.MODEL;
        }

        return deviceName;
    }
}
