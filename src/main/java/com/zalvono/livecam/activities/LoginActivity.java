/*
 * Runs the login screen that pairs the app with a server. It collects address, account, password
 * and the HTTPS and certificate choices into the shared LoginModel, then hands a HistoryRecord
 * built from that model to LoginManager. onCreate resets the model and builds the views, then
 * starts either the wizard or the GDPR check, whose onGDPRAgreed callback leads to
 * checkToAutoLogin. That method can defer to the passcode screen, shows any alert passed in the
 * intent, and loads saved login info into the model and fields. It moves on to MainActivity when
 * already paired. The login button checks permissions first, and a duplicated-storage error can
 * lead to a retry with login(true).
 */
package com.zalvono.livecam.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zalvono.lib.util.SynoURL;
import com.zalvono.livecam.R;
import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.models.FirebaseManager;
import com.zalvono.livecam.models.LoginManager;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.PackageVersionUtils;
import com.zalvono.livecam.utils.PermUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.svslib.core.util.SVSUtils;
import com.zalvono.sylib.gdpr.AgreementInfo;
import com.zalvono.sylib.gdpr.GDPRHelper;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;
import com.zalvono.sylib.passcode.PasscodeApplication;
import com.zalvono.sylib.uiguideline.widget.LoginLayout;

public class LoginActivity extends AppCompatActivity implements GDPRHelper.Callbacks {

    /**
     * Used as the log tag when the saved login info query fails.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    @BindView(R.id.login_layout)
    LoginLayout mLoginLayout;
    @BindView(R.id.LoginPage_Edit_Address)
    EditText mEditAddr;
    @BindView(R.id.LoginPage_Edit_Account)
    EditText mEditAccount;
    @BindView(R.id.LoginPage_Edit_Password)
    EditText mEditPasswd;
    @BindView(R.id.login_field_https_checkbox)
    CheckBox mChkBoxHttps;
    @BindView(R.id.LoginPage_Layout_Verify_Cer)
    LinearLayout mVerifyCerLayout;
    @BindView(R.id.LoginPage_ChkBox_Verify_Cer)
    CheckBox mChkBoxVerifyCer;
    @BindView(R.id.btn_login)
    View mLoginBtn;
    @BindView(R.id.login_setting)
    ImageView mSettingBtn;

    /**
     * Holds the binding made by the latest initView call; it is released in onDestroy.
     */
    Unbinder mUnbinder;

    /**
     * Intent extras read in checkToAutoLogin: a string resource id to show as an alert, and
     * whether the stored password should be cleared.
     */
    public static final String INTENT_ALERT_ID = "alert_id";
    public static final String INTENT_UNPAIR = "unpair";
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
     */
    public static final String SZ_ADDRESS = "address";
    public static final String SZ_ACCOUNT = "account";
    public static final String SZ_PASSWD = "passwd";
    public static final String SZ_IS_HTTPS = "isHttps";
    public static final String SZ_VERIFY_CER = "verify_cer";

    private static final int REQUSET_CODE_WIZARD = 0;

    /**
     * Action set on the MainActivity intent when saved login info leads straight there.
     */
    public static final String LOGIN_AT_MAINACTIVITY = "loginAtMainActivity";
    /**
     * The shared LoginModel.INSTANCE singleton, so values written here are visible to any other
     * code that reads it.
     */
    private LoginModel mModel;

    /**
     * Passed to PermUtils.requestCamPermission; the outcome arrives in onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSIONS_BTN_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset the cached login model.
        mModel = LoginModel.INSTANCE;
        // The reset must come before initView, because initView's setChecked calls can fire
        // listeners that write into the model, and a later reset would wipe those values.
        mModel.reset();
        initView();

        // Show wizard dialog before user logs in for the first time.
        if (PrefUtils.needShowWizard()) {
            // On this path onCreate starts neither the GDPR check nor auto login.
            startActivityForResult(new Intent(LoginActivity.this, WizardActivity.class), REQUSET_CODE_WIZARD);
        } else {
            GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null, true);
        }
    }

    @Override
    public void onGDPRAgreed(boolean waived, @NonNull AgreementInfo agreementInfo, @Nullable Bundle bundle) {
        // Analytics follow the Firebase consent before any login info is loaded.
        FirebaseManager.INSTANCE.setAnalyticsEnabled(agreementInfo.isAgreeFirebase());
        checkToAutoLogin();
    }

    private void checkToAutoLogin() {
        // When the passcode is due, this method stops here; onActivityResult calls it again after
        // request 1006 returns RESULT_OK.
        if (PasscodeApplication.getInstance().shouldShowPasscode()) {
            PasscodeApplication.getInstance().setStartPasscodeForResult(true);
            return;
        }
        Intent intent = getIntent();
        boolean isUnPair = intent.getBooleanExtra(INTENT_UNPAIR, false);
        // 0 means no alert; any positive id is read as a string resource.
        final int alertId = intent.getIntExtra(INTENT_ALERT_ID, 0);

        // These two messages need the app name filled in.
        String errorMsg = null;
        if (alertId == R.string.error_client_blocked || alertId == R.string.error_unpaired_by_svs) {
            errorMsg = SynoUtils.formatSynoString(getString(alertId), getString(R.string.app_name));
        } else if (alertId > 0) {
            errorMsg = SynoUtils.getString(alertId);
        }

        // The alert is shown before the saved-info query, so it can appear alongside the prefilled
        // fields.
        if (errorMsg != null) {
            LoginManager.getInstance().showErrorAlertDialog(LoginActivity.this, errorMsg);
        }

        //  Disallow auto login when logout.
        LoginManager.getShareHistoryManager().getLoginInfo(new ShareHistoryManager.QueryLoginInfoListener() {
            @Override
            public void onGetAutoLoginInfo(final HistoryRecord historyRecord) {
                // When unpairing, the stored password is cleared, shown as empty and saved back,
                // and the user stays on this screen.
                if (isUnPair) {
                    historyRecord.setPassword("");
                    updateLoginModel(historyRecord);
                    LoginManager.getShareHistoryManager().saveLoginInfo(historyRecord, false);
                } else {
                    updateLoginModel(historyRecord);
                    // Only a paired device skips the form. finish() removes this screen so that
                    // Back from MainActivity does not return here.
                    if (PrefUtils.isPaired()) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class).setAction(LOGIN_AT_MAINACTIVITY));
                        finish();
                    }
                }
            }

            @Override
            public void onGetLatestLoginInfo(HistoryRecord historyRecord) {
                // Latest info only prefills the form; it never navigates.
                updateLoginModel(historyRecord);
            }

            @Override
            public void onGetLatestLoginFullInfo(HistoryRecord historyRecord) {
                // no implement
            }

            @Override
            public void onQueryLoginInfoFail() {
                Log.w(TAG, "Failed to query login info.");
            }
        });
    }

    /**
     * Uses the display address of the record, not a composed URL.
     */
    private void updateLoginModel(HistoryRecord historyRecord){
        updateLoginModel(historyRecord.getDisplayAddress(), historyRecord.getAccount(),
                historyRecord.getPassword(), historyRecord.isHttps());
    }

    /**
     * Keeps model and fields in step for the four values; certificate verification is not touched,
     * so callers that need it set it separately.
     */
    private void updateLoginModel(String address, String account, String passwd, boolean isHttps){
        mModel.setAddress(address);
        mModel.setAccount(account);
        mModel.setPasswd(passwd);
        mModel.setHttps(isHttps);
        mEditAddr.setText(address);
        mEditAccount.setText(account);
        mEditPasswd.setText(passwd);
        // setChecked also fires the HTTPS listener when the state changes, which writes the model
        // again and shows or hides the certificate row.
        mChkBoxHttps.setChecked(isHttps);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the field text rather than the model, so edits not yet submitted survive
        // recreation.
        outState.putString(SZ_ADDRESS, mEditAddr.getText().toString());
        outState.putString(SZ_ACCOUNT, mEditAccount.getText().toString());
        outState.putString(SZ_PASSWD, mEditPasswd.getText().toString());
        outState.putBoolean(SZ_IS_HTTPS, mChkBoxHttps.isChecked());
        outState.putBoolean(SZ_VERIFY_CER, mChkBoxVerifyCer.isChecked());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so these values replace whatever onCreate or the saved-info query
        // put into the fields and model.
        String address = savedInstanceState.getString(SZ_ADDRESS);
        String account = savedInstanceState.getString(SZ_ACCOUNT);
        String passwd = savedInstanceState.getString(SZ_PASSWD);
        boolean isHttps = savedInstanceState.getBoolean(SZ_IS_HTTPS);
        boolean verifyCer = savedInstanceState.getBoolean(SZ_VERIFY_CER);
        updateLoginModel(address, account, passwd, isHttps);
        mChkBoxVerifyCer.setChecked(verifyCer);
        mModel.setVerifyCer(verifyCer);
    }

    @Override
    protected void onDestroy() {
        // After this call every bound view field is null.
        mUnbinder.unbind();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // 1006: result of the passcode screen
        if (res == Activity.RESULT_OK && req == 1006) {
            try {
                checkToAutoLogin();
            } catch(Exception e) {
                e.printStackTrace();
            }

        }
        super.onActivityResult(req, res, data);
    }

    /**
     * skipStorageCheck is false on a first attempt and true only when the user confirms the
     * duplicated-storage dialog.
     */
    private void login(boolean skipStorageCheck) {
        // A null result means the address cannot form a URL.
        SynoURL url = SynoURL.composeValidURL(mModel.getAddress(), mModel.isHttps(), NetworkUtils.DEFAULT_HTTP_PORT, NetworkUtils.DEFAULT_HTTPS_PORT);
        if (url == null) {
            LoginManager.getInstance().showErrorAlertDialog(this, SynoUtils.getString(R.string.str_invalid_url));
            return;
        }
        // Host and port come from the composed URL; account, password and HTTPS come from the
        // model.
        HistoryRecord login = new HistoryRecord(url.getOriginalHost(), mModel.getAccount(), "", url.getPort(), mModel.getPasswd(), mModel.isHttps());

        // The callback gets null on success; a non-null error ends the callback without
        // navigating.
        LoginManager.getInstance().doLogin(this, login, false, false, true, true, SVSUtils.INSTANCE.getString(R.string.str_pairing), true, skipStorageCheck, error -> {
            if (error != null) {
                if (error instanceof ErrorCodeException) {
                    final ErrorCodeException exception = (ErrorCodeException) error;
                    // Of the error cases, only duplicated storage gets a dialog from this
                    // callback.
                    if (exception.getErrInfo() == Common.ErrInfo.WEBAPI_ERR_REC_STORAGE_DUPLICATED) {
                        // When supported, answering yes retries with the storage check skipped;
                        // otherwise the dialog only informs and no retry happens.
                        if (PackageVersionUtils.isSupportSkipStoragePathExistCheck()) {
                            new AlertDialog.Builder(this).setTitle(R.string.str_pair)
                                    .setMessage(SVSUtils.INSTANCE.getSynoString(Common.ErrInfo.WEBAPI_ERR_REC_STORAGE_DUPLICATED.getStringResId(), new String[]{exception.getErrorParam1()}))
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> login(true))
                                    .setNegativeButton(android.R.string.no, null)
                                    .show();
                        } else {
                            new AlertDialog.Builder(this).setTitle(R.string.str_pair)
                                    .setMessage(SVSUtils.INSTANCE.getSynoString(R.string.msg_cam_add_but_folder_exist_without_ask, new String[]{exception.getErrorParam1()}))
                                    .setPositiveButton(android.R.string.yes, null)
                                    .show();
                        }
                    }
                }
                return;
            }
            // On success MainActivity starts, this screen finishes, and the login type is then
            // reported to Firebase.
            startActivity(new Intent(this, MainActivity.class));
            finish();

            FirebaseManager.INSTANCE.sendLoginType();
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String address = mEditAddr.getText().toString();
        String account = mEditAccount.getText().toString();
        String passwd = mEditPasswd.getText().toString();
        boolean isHttps = mChkBoxHttps.isChecked();
        initView();
        mEditAddr.setText(address);
        mEditAccount.setText(account);
        mEditPasswd.setText(passwd);
        mChkBoxHttps.setChecked(isHttps);
    }

    private void initView() {
        // Also called from onConfigurationChanged, so every binding and listener below is set up
        // again on the new views.
        setContentView(R.layout.activity_login);
        mUnbinder = ButterKnife.bind(this);

        // Gives the address field a URI keyboard.
        mEditAddr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        // The fields are copied into the model before the empty check, so a click that is rejected
        // still updates the model, with one trailing dot stripped from the address.
        mLoginBtn.setOnClickListener(view -> {
            String addr = mEditAddr.getText().toString();
            String account = mEditAccount.getText().toString();
            mModel.setAddress(getLegalAddress(addr));
            mModel.setAccount(account);
            mModel.setPasswd(mEditPasswd.getText().toString());
            mModel.setHttps(mChkBoxHttps.isChecked());
            mModel.setVerifyCer(mChkBoxVerifyCer.isChecked());

            // An empty address or account makes the click do nothing, with no message.
            if (TextUtils.isEmpty(addr) || TextUtils.isEmpty(account)) {
                return;
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null && mLoginLayout != null) {
                imm.hideSoftInputFromWindow(mLoginLayout.getWindowToken(), 0);
            }

            // Camera (and audio, if enabled) permissions are needed before logging in.
            if (!PermUtils.hasCamPermission(LoginActivity.this, PrefUtils.isAudioEnabled())) {
                PermUtils.requestCamPermission(LoginActivity.this, CAMERA_PERMISSIONS_BTN_REQUEST_CODE, PrefUtils.isAudioEnabled());
                return;
            }

            login(false);

        });

        mSettingBtn.setOnClickListener(
                view -> startActivity(new Intent(LoginActivity.this, LoginSettingsActivity.class)));

        mChkBoxHttps.setOnCheckedChangeListener((compoundButton, b) -> {
            mModel.setHttps(b);
            // The certificate row is only visible while HTTPS is checked.
            mVerifyCerLayout.setVisibility(b ? View.VISIBLE : View.GONE);
        });
        mChkBoxVerifyCer.setOnCheckedChangeListener((compoundButton, b) -> {
            mModel.setVerifyCer(b);
            PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean(NetworkUtils.SZ_VERIFY_CERTIFICATE, b).apply();
        });
        // Set directly because the HTTPS listener fires only on a change, not for the state the
        // layout starts with.
        mVerifyCerLayout.setVisibility(mChkBoxHttps.isChecked() ? View.VISIBLE : View.GONE);
        mChkBoxVerifyCer.setChecked(NetworkUtils.needVerifyCertificate(App.getContext()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any single denial stops the login. An empty grantResults array passes the loop, so
        // login(false) still runs.
        for (int result : grantResults) {
            if (PackageManager.PERMISSION_DENIED == result) {
                //No login
                return;
            }
        }
        login(false);
    }

    /**
     * Removes at most one trailing dot: "host.local." becomes "host.local", and "a.." becomes
     * "a.".
     */
    private String getLegalAddress(String address) {
        return (address.endsWith(".")) ? address.substring(0, address.length() - 1) : address;
    }

}
