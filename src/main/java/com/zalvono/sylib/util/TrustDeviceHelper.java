package com.zalvono.sylib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Device ids that a server gave for "trust this device" (skip the OTP next time), per host and
 * account, kept in preferences.
 */
public class TrustDeviceHelper {
    private final SharedPreferences mPrefs;

    private TrustDeviceHelper(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static TrustDeviceHelper getInstance(Context context) {
        return new TrustDeviceHelper(context.getSharedPreferences("trust_device", Context.MODE_PRIVATE));
    }

    /**
     * Null when none is stored.
     */
    public String getDeviceId(String host, String account) {
        return mPrefs.getString(key(host, account), null);
    }

    public void addDeviceId(String host, String account, String deviceId) {
        mPrefs.edit().putString(key(host, account), deviceId).apply();
    }

    private static String key(String host, String account) {
        return host.toLowerCase(Locale.ROOT) + "/" + account;
    }
}
