package com.zalvono.sylib.passcode;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores whether the app asks for a passcode. Off until turned on; the app only turns it off.
 */
public class PasscodeCommon {
    private static final String PREFS = "passcode";
    private static final String KEY_ENABLED = "passcode_enabled";

    public static void setPasscodeEnable(Context context, boolean enable) {
        getPrefs(context).edit().putBoolean(KEY_ENABLED, enable).apply();
    }

    static boolean isPasscodeEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_ENABLED, false);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
