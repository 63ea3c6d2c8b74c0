package com.zalvono.sylib.history;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the latest login of an app in that app's preferences, with a flag telling whether it may be
 * used to log in automatically.
 */
public class ShareHistoryManager {

    public interface QueryLoginInfoListener {
        /** The latest login, saved as usable for auto-login (with its password). */
        void onGetAutoLoginInfo(HistoryRecord record);

        /** The latest login, not usable for auto-login; the password is left out. */
        void onGetLatestLoginInfo(HistoryRecord record);

        /** The same latest login with every field, sent right after onGetLatestLoginInfo. */
        void onGetLatestLoginFullInfo(HistoryRecord record);

        /** No login is stored. */
        void onQueryLoginInfoFail();
    }

    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_HTTPS = "https";
    private static final String KEY_AUTO_LOGIN = "auto_login";

    private final SharedPreferences mPrefs;

    private ShareHistoryManager(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static ShareHistoryManager getInstance(Context context, String packageName) {
        return new ShareHistoryManager(context.getSharedPreferences(packageName + ".login_history", Context.MODE_PRIVATE));
    }

    /**
     * Replaces the stored login.
     */
    public void saveLoginInfo(HistoryRecord record, boolean autoLogin) {
        mPrefs.edit()
                .putString(KEY_HOST, record.getAddress())
                .putInt(KEY_PORT, record.getPort())
                .putString(KEY_ACCOUNT, record.getAccount())
                .putString(KEY_PASSWORD, record.getPassword())
                .putBoolean(KEY_HTTPS, record.isHttps())
                .putBoolean(KEY_AUTO_LOGIN, autoLogin)
                .apply();
    }

    /**
     * Answers at once on the calling thread.
     */
    public void getLoginInfo(QueryLoginInfoListener listener) {
        String host = mPrefs.getString(KEY_HOST, null);
        if (host == null) {
            listener.onQueryLoginInfoFail();
            return;
        }
        String account = mPrefs.getString(KEY_ACCOUNT, "");
        int port = mPrefs.getInt(KEY_PORT, -1);
        boolean https = mPrefs.getBoolean(KEY_HTTPS, false);
        HistoryRecord record = new HistoryRecord(host, account, "", port, mPrefs.getString(KEY_PASSWORD, ""), https);
        if (mPrefs.getBoolean(KEY_AUTO_LOGIN, false)) {
            listener.onGetAutoLoginInfo(record);
        } else {
            listener.onGetLatestLoginInfo(new HistoryRecord(host, account, "", port, "", https));
            listener.onGetLatestLoginFullInfo(record);
        }
    }
}
