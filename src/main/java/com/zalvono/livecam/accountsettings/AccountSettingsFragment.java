/*
 * Shows the stored server address, account and password as editable preferences, and on save
 * checks them and logs in again with the new values. initPreferences fills the three fields from
 * the shared LoginModel. save() checks them, stops the camera web sockets, builds a login record
 * from the address and signs in through LoginManager. When the login succeeds, it restarts the
 * sockets and finishes the activity. mWSStopped records that the sockets are down, so
 * onBackPressed can restart them if the user leaves before a login succeeds.
 */
package com.zalvono.livecam.accountsettings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import com.zalvono.lib.util.SynoURL;
import com.zalvono.livecam.R;
import com.zalvono.livecam.models.CameraServiceManager;
import com.zalvono.livecam.models.LoginManager;
import com.zalvono.livecam.ui.InlineEditTextPreference;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.sylib.history.HistoryRecord;

public class AccountSettingsFragment extends PreferenceFragmentCompat {
    private static final String TAG = "AccountSettingsFragment";
    private InlineEditTextPreference mDSAddressPref = null;
    private InlineEditTextPreference mAccountPref = null;
    private InlineEditTextPreference mPasswordPref = null;

    /**
     * Set when save stops the web sockets, and cleared when a successful login or a back press
     * restarts them.
     */
    private boolean mWSStopped = false;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_account, rootKey);

        initPreferences();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Height zero hides the dividers between the preference rows.
        setDividerHeight(0);
    }

    private void initPreferences() {
        final LoginModel loginModel = LoginModel.INSTANCE;

        // Each key must exist in pref_account, because the result is used without a null check.
        mDSAddressPref = findPreference("ds_address");
        mDSAddressPref.setText(loginModel.getAddress());
        // The summary is a hint built by putting the app name into a format string.
        mDSAddressPref.setSummary(SynoUtils.formatSynoString(SynoUtils.getString(R.string.str_modify_login_info_hint), SynoUtils.getString(R.string.app_name)));

        mAccountPref = findPreference("account");
        mAccountPref.setText(loginModel.getAccount());

        mPasswordPref = findPreference("password");
        mPasswordPref.setText(loginModel.getPasswd());
    }

    public void save() {
        // Covers save being called before onCreatePreferences has found the fields.
        if (mDSAddressPref == null || mAccountPref == null || mPasswordPref == null) {
            Log.w(TAG, "Preferences are not found");
            return;
        }

        String address = mDSAddressPref.getText();
        String account = mAccountPref.getText();
        String password = mPasswordPref.getText();

        // The address is checked first, so when both address and account are empty only the
        // address error is shown.
        if (TextUtils.isEmpty(address)) {
            showErrorAlertDialog(SynoUtils.getString(R.string.error_login_address_empty));
            return;
        }

        // A missing account and a missing password report the same message.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            showErrorAlertDialog(SynoUtils.getString(R.string.error_invalid_account));
            return;
        }

        // The sockets are stopped before the login starts. The flag lets a later success or back
        // press restart them exactly once.
        CameraServiceManager.getInstance().stopWebSockets();
        mWSStopped = true;

        // Parses the typed address, keeping the current login's HTTPS setting and using the
        // default port for that scheme when none is given.
        SynoURL synoURL = SynoURL.composeValidURL(address, LoginModel.INSTANCE.isHttps(), NetworkUtils.DEFAULT_HTTP_PORT, NetworkUtils.DEFAULT_HTTPS_PORT);

        // Host and port come from the parsed URL rather than the raw text. The HTTPS flag is
        // carried over from the current login.
        HistoryRecord historyRecord = new HistoryRecord(synoURL.getOriginalHost(), account, "", synoURL.getPort(), password, LoginModel.INSTANCE.isHttps());

        LoginManager.getInstance().doLogin(getActivity(),
                historyRecord, true, false, true, false,
                SynoUtils.getString(R.string.str_logining), true, false, throwable -> {
                    // When the login fails, nothing happens here: the sockets stay stopped and
                    // mWSStopped stays true until the user goes back.
                    if (throwable == null) {
                        CameraServiceManager.getInstance().startWebSockets();
                        mWSStopped = false;
                        getActivity().finish();
                    }
                });
    }


    public void onBackPressed() {
        // Restarts only when save stopped the sockets, so repeated back presses do not start them
        // twice.
        if (mWSStopped) {

            CameraServiceManager.getInstance().startWebSockets();
            mWSStopped = false;

        }
    }

    private void showErrorAlertDialog(String message) {
        // Skips the dialog while the host activity is finishing.
        if (this.getActivity().isFinishing()) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.str_pair)
                .setMessage(message)
                .setPositiveButton(R.string.str_yes, null)
                .create()
                .show();
    }
}
