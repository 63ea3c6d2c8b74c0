/*
 * Logs the app in to a server taken from a saved history record and, when the device is not yet
 * paired, pairs it by registering a camera and reading recording-share details. doLogin checks the
 * address, saves the current WebAPI URL in mOldURL, points WebAPI at the new server and runs
 * executeLoginTask. On success, the completion listener stores the login record, any returned
 * device id, the process-wide SSL defaults and LoginModel. It then either finishes or runs the
 * chain checkCMSInfo → createDefaultCamera → getRecShareFolderInfo → postCheckCMSInfo. Failures
 * restore mOldURL and report through LoginCallback, while OTP and certificate-change prompts rerun
 * executeLoginTask with the same LoginData.
 */
package com.zalvono.livecam.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.zalvono.lib.util.SynoURL;
import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.camera.CameraSettingsFragment;
import com.zalvono.livecam.exceptions.ConnectionException;
import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.net.WebAPI;
import com.zalvono.livecam.statusbar.StatusBarController;
import com.zalvono.livecam.tasks.LoginTask;
import com.zalvono.livecam.tasks.SrvCamSaveTask;
import com.zalvono.livecam.tasks.SrvRecShareListTask;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.vos.sswebapi.SrvRecShareListVo;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.svslib.core.util.SVSUtils;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;
import com.zalvono.sylib.syhttp3.TrustAllCertsManager;
import com.zalvono.sylib.syhttp3.VerifyCertsManager;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp3.relay.PunchInfoManager;
import com.zalvono.sylib.syhttp3.relay.RelayException;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylib.syhttp3.util.CertificateUtil;
import com.zalvono.sylib.util.TrustDeviceHelper;

import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * One shared instance holds the current task, progress mask, alert dialog and saved URL, so a new
 * doLogin first aborts whatever attempt is still running.
 */
public class LoginManager {
    private static final String TAG = LoginManager.class.getName();

    /**
     * Reports the end of the pairing chain: success is true with a null exception when all steps
     * passed, otherwise false with the exception that stopped it.
     */
    public interface CheckCMSInfoCallback {
        void finish(boolean success, Exception e);
    }

    /**
     * A null argument means login, and pairing if it was needed, succeeded; otherwise it is the
     * failure, including the synthetic ErrorCodeException passed when the user cancels the OTP
     * prompt.
     */
    public interface LoginCallback {
        void onLoginFinished(Exception e);
    }

    private static LoginManager instance;
    /**
     * Created on first call and reused afterwards, so every login shares the fields below.
     */
    public static LoginManager getInstance() {
        if(instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * History storage keyed by this app's package name; the login record is saved here only after
     * the task completes.
     */
    public static ShareHistoryManager getShareHistoryManager() {
        return ShareHistoryManager.getInstance(
                App.getContext(),
                App.getContext().getPackageName());
    }

    /**
     * The running task, or null once its finish listener has run; cancel() acts only on a task
     * that is set and not complete.
     */
    private LoginTask mLoginTask = null;
    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog = null;
    /**
     * WebAPI URL from before the current attempt; every failure and cancel path writes it back so
     * a failed login leaves the earlier server target in place.
     */
    private URL mOldURL = null;

    /**
     * Starts a login; the outcome reaches the callback asynchronously, except for an invalid
     * address, which is reported before this method returns.
     */
    public void doLogin(Activity activity, HistoryRecord
            record, boolean isCheckingSNRequired, boolean checkSession, boolean showProgressDialog, boolean progressDialogCancelable, String progressMsg, boolean showMessage, boolean forcePair, LoginCallback callback) {
        Log.i(TAG, "Start login");
        // Aborting a prior attempt restores that attempt's saved URL, so the URL captured below is
        // the one in use before either attempt.
        cancel();

        // Builds the server URL from the record's display address and scheme, with the default
        // port for each scheme supplied; null means the address cannot form a URL.
        SynoURL url = SynoURL.composeValidURL(record.getDisplayAddress(), record.isHttps(), NetworkUtils.DEFAULT_HTTP_PORT, NetworkUtils.DEFAULT_HTTPS_PORT);

        // Fails before any shared state changes, so there is no URL to restore; the callback
        // receives ERROR_UNKNOWN.
        if (url == null) {
            if (showMessage) {
                showErrorAlertDialog(activity, SynoUtils.getString(R.string.str_invalid_url));
            }
            if (callback != null) {
                callback.onLoginFinished(new ErrorCodeException(Common.ErrInfo.ERROR_UNKNOWN));
            }

            return;
        }

        // When cancelable, cancelling the mask aborts the task through cancel(), which also
        // restores the old URL.
        if (showProgressDialog) {
            showMask(activity,
                     progressMsg,
                     progressDialogCancelable,
                     progressDialogCancelable ?
                     dialog -> cancel() : null);
        }
        WebAPI webAPI = WebAPI.getInstance();
        // The old URL is saved before the HTTP client and relay records are cleared, so nothing
        // from the previous server carries into this attempt.
        mOldURL = webAPI.getUrl();
        webAPI.resetHttpClient();
        RelayUtil.clearAllRelayRecords();
        webAPI.setUrl(url.getURL());

        // Starts with account and password only; handleOtpLogin later adds the OTP code and
        // device-token choice to this same object before a retry.
        LoginData loginData = getLoginData(record);

        executeLoginTask(activity, record, loginData, isCheckingSNRequired, checkSession, showProgressDialog,
                showMessage, forcePair, callback);
    }

    /**
     * Any existing mask is removed first, so at most one is tracked; if the activity is not
     * usable, no mask is shown and the field stays null.
     */
    private void showMask(Activity activity, String progressMsg, boolean cancelable, @Nullable DialogInterface.OnCancelListener listener) {
        hideMask();
        if (!SVSUtils.INSTANCE.isActivityLegal(activity)) {
            return;
        }

        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(progressMsg);
        mProgressDialog.setOnCancelListener(listener);
        mProgressDialog.show();
    }

    /**
     * Finds the owning Activity so it can skip dismiss() on a finishing or destroyed activity; the
     * field is cleared either way once a showing dialog is found.
     */
    public void hideMask() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Activity activity = null;
            Context ctx = mProgressDialog.getContext();
            if (ctx instanceof Activity) {
                activity = (Activity) ctx;
            } else if (ctx instanceof ContextWrapper) {
                Context baseContext = ((ContextWrapper) ctx).getBaseContext();
                if (baseContext instanceof Activity) {
                    activity = (Activity) baseContext;
                }
            }
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    /**
     * Builds a fresh LoginTask on each run; the OTP and certificate dialogs call this again with
     * the same loginData and callback to retry.
     */
    private void executeLoginTask(Activity activity, HistoryRecord record, LoginData loginData, boolean isCheckingSNRequired, boolean checkSession, boolean showProgressDialog,
            boolean showMessage, boolean forcePair, LoginCallback callback) {

        mLoginTask = new LoginTask();
        mLoginTask.setLoginData(loginData);
        mLoginTask.setTestSession(checkSession);
        mLoginTask.setIsCheckingSNRequired(isCheckingSNRequired);
        mLoginTask.setOnCompleteListener(vo -> {
            Log.i(TAG, "Login task is completed");

            // save history record
            HistoryRecord savedRecord = new HistoryRecord(
                    record.getAddress(),
                    loginData.getAccount(),
                    "", // store empty string here
                    WebAPI.getInstance().getRealURL().getPort(),
                    loginData.getPassword(),
                    record.isHttps()
            );
            // The record is rebuilt with the port WebAPI actually reached rather than the one
            // typed, and with the account and password from loginData.
            getShareHistoryManager().saveLoginInfo(savedRecord, true);

            // A non-empty device id from the response is stored against the reached host and the
            // account.
            if (vo != null && vo.getData() != null) {
                String deviceId = vo.getData().getDid();
                if (!TextUtils.isEmpty(deviceId)) {
                    String ip = WebAPI.getInstance().getRealURL().getHost();
                    TrustDeviceHelper trustDeviceHelper = TrustDeviceHelper.getInstance(App.getContext());
                    trustDeviceHelper.addDeviceId(ip, loginData.getAccount(), deviceId);
                }
            }

            // verify x509 self-signed certificate or not
            setSSLVerifyCertificate(NetworkUtils.needVerifyCertificate(App.getContext()));

            // Copies the saved record into the shared LoginModel before either branch finishes, so
            // callers see the new server there when the callback fires.
            updateLoginModel(savedRecord);

            // is paired
            if (PrefUtils.isPaired()) {
                // Already paired: the login is complete, and the serial from LoginModel is stored
                // before reporting success.
                hideMask();
                PrefUtils.setAppDsSerialNumber(LoginModel.INSTANCE.getSerial());
                if (callback != null) {
                    callback.onLoginFinished(null);
                }
            } else { // not paired -> pair to cms
                // The cancelable login mask is replaced by a pairing mask with no cancel action,
                // because the pairing chain has no abort path.
                hideMask();
                showMask(activity, SynoUtils.getString(R.string.str_pairing), false, null);
                checkCMSInfo(forcePair, (success, e) -> {
                    hideMask();
                    if (!success) {
                        Log.e(TAG, "Fail to check cms info", e);

                        if (showMessage) {
                            // Server errors keep their own code; any other exception is mapped by
                            // ConnectionException.
                            Common.ErrInfo errInfo = e instanceof ErrorCodeException ?
                                    ((ErrorCodeException) e).getErrInfo() :
                                    ConnectionException.getErrInfo(e);

                            // A duplicated-recording-storage error gets no dialog but is still
                            // passed to the callback.
                            if (
                                    errInfo != Common.ErrInfo.WEBAPI_ERR_REC_STORAGE_DUPLICATED
                            ) {
                                showErrorAlertDialog(activity, SynoUtils.getString(errInfo.getStringResId()));
                            }
                        }
                        if (callback != null) {
                            callback.onLoginFinished(e);
                        }

                    } else {
                        PrefUtils.setAppDsSerialNumber(LoginModel.INSTANCE.getSerial());

                        if (callback != null) {
                            callback.onLoginFinished(null);
                        }
                    }
                });
            }
        });

        // Sorts failures by type; each branch either ends the attempt (hide mask, restore URL,
        // report) or opens a dialog that later retries or ends it.
        mLoginTask.setOnExceptionListener(e -> {
            Log.i(TAG, "Login task catches an exception: " + e.getMessage());

            if (e instanceof ErrorCodeException) {
                ErrorCodeException codeEx = (ErrorCodeException) e;
                Common.ErrInfo errInfo = codeEx.getErrInfo();
                switch (errInfo) {
                    // The mask stays up and the URL is not restored here, because the OTP dialog
                    // either retries or restores the URL on cancel.
                    case WEBAPI_AUTH_ERR_OTP_REQUIRE:
                    case WEBAPI_AUTH_ERR_OTP_INVALID:
                        handleOtpLogin(activity, errInfo, record, loginData, isCheckingSNRequired, checkSession, showProgressDialog, showMessage, forcePair, callback);
                        break;
                    case ERR_UNSUPPORTED_SVS_VERSION:
                        hideMask();
                        WebAPI.getInstance().setUrl(mOldURL);
                        if (showMessage) {
                            String message = SynoUtils.getString(errInfo.getStringResId());
                            // The message template is filled with the version string given here.
                            message = SynoUtils.formatSynoString(message, "8.2.0");
                            showErrorAlertDialog(activity, message);
                        }
                        if (callback != null) {
                            callback.onLoginFinished(e);
                        }
                        break;
                    case WEBAPI_ERR_CLIENT_BLOCKED:
                        hideMask();
                        WebAPI.getInstance().setUrl(mOldURL);
                        if (showMessage) {
                            String message = SynoUtils.getString(errInfo.getStringResId());
                            // The blocked-client message is filled with the app's own name.
                            message = SynoUtils.formatSynoString(message, SynoUtils.getString(R.string.app_name));
                            showErrorAlertDialog(activity, message);
                        }
                        if (callback != null) {
                            callback.onLoginFinished(e);
                        }
                        break;
                    case WEBAPI_ERR_NOT_ADMIN:
                    case WEBAPI_ERR_NO_PERMISSION:
                        // Inside MainActivity this only unpairs locally and stops, with no mask
                        // hide, URL restore or callback; in other activities it falls into the
                        // wrong-password path below.
                        if (activity instanceof MainActivity) {
                            SynoUtils.doLocalUnPair(errInfo.getStringResId());
                            break;
                        }
                        // fall through
                    case WEBAPI_AUTH_ERR_INVALID:
                        // Flags the status bar, then continues into the default handling that ends
                        // the attempt.
                        StatusBarController.INSTANCE.setStatusType(StatusBarController.StatusType.WRONG_PASSWORD);
                        // fall through
                    default:
                        hideMask();
                        WebAPI.getInstance().setUrl(mOldURL);
                        if (showMessage) {
                            showErrorAlertDialog(activity, SynoUtils.getString(errInfo.getStringResId()));
                        }
                        if (callback != null) {
                            callback.onLoginFinished(e);
                        }
                        break;
                }
            } else if (e instanceof RelayException) {
                hideMask();
                WebAPI.getInstance().setUrl(mOldURL);
                if (showMessage) {
                    String message = SynoUtils.getString(R.string.error_network_not_available);
                    // Relay errors show a generic network message; only errno 19 chooses the
                    // tunnel-disabled message instead.
                    int errno = ((RelayException) e).getErrno();
                    if (errno == 19) {
                        message = SynoUtils.getString(R.string.error_tunnel_disabled);
                    }
                    showErrorAlertDialog(activity, message);
                }
                if (callback != null) {
                    callback.onLoginFinished(e);
                }
            } else if (e instanceof CertificateFingerprintException) {
                CertificateFingerprintException certEx = (CertificateFingerprintException) e;
                // A changed certificate fingerprint goes to a confirmation dialog with the mask
                // still up; the attempt ends only from that dialog's buttons.
                showSSLAcceptChangeDialog(activity, certEx, record, loginData, isCheckingSNRequired, checkSession, showProgressDialog, showMessage, forcePair, callback);
            } else if (e instanceof SSLException) {
                hideMask();
                WebAPI.getInstance().setUrl(mOldURL);
                if (showMessage) {
                    String message;
                    // A cause message containing TLSV1_ALERT_PROTOCOL_VERSION selects the
                    // TLS-version message; other SSL failures get the general SSL message.
                    if (e.getCause() != null && e.getCause().getMessage() != null
                            && e.getCause().getMessage().contains("TLSV1_ALERT_PROTOCOL_VERSION")) {
                        message = SynoUtils.getString(R.string.error_tls_version);
                    } else {
                        message = SynoUtils.getString(R.string.error_ssl);
                    }
                    showErrorAlertDialog(activity, message);
                }
                if (callback != null) {
                    callback.onLoginFinished(e);
                }
            } else {
                hideMask();
                WebAPI.getInstance().setUrl(mOldURL);
                if (showMessage) {
                    // Any other exception is turned into an error code by ConnectionException for
                    // the message.
                    Common.ErrInfo errInfo = ConnectionException.getErrInfo(e);
                    showErrorAlertDialog(activity, SynoUtils.getString(errInfo.getStringResId()));
                }
                if (callback != null) {
                    callback.onLoginFinished(e);
                }
            }
        });

        mLoginTask.setOnFinishListener(() -> {
            // Clears the task reference once it ends, so a later cancel() does nothing for this
            // task.
            mLoginTask = null;
        });

        mLoginTask.execute();
    }

    /**
     * Aborts only a task still running; it restores the URL and stops all punch sessions but
     * neither hides the mask nor calls the callback.
     */
    public void cancel() {
        if (mLoginTask != null && !mLoginTask.isComplete()) {
            mLoginTask.abort();
            WebAPI.getInstance().setUrl(mOldURL);
            PunchInfoManager.getInstance().stopAll();
        }
    }

    /**
     * Prompts for an OTP code and retries the login with it; a wrong code comes back here as
     * WEBAPI_AUTH_ERR_OTP_INVALID, giving the incorrect-code title.
     */
    private void handleOtpLogin(Activity activity,
                                Common.ErrInfo errInfo,
                                HistoryRecord record,
                                LoginData loginData,
                                boolean isCheckingSNRequired,
                                boolean checkSession,
                                boolean showProgressDialog,
                                boolean showMessage,
                                boolean forcePair,
                                LoginCallback callback) {
        // With no usable activity it returns without a dialog, without restoring the URL and
        // without calling the callback.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        int title = errInfo == Common.ErrInfo.WEBAPI_AUTH_ERR_OTP_REQUIRE ?
                R.string.enter_otp_code : R.string.error_otp_incorrect;
        @SuppressLint("InflateParams") View contentView = View.inflate(activity, R.layout.dialog_enter_otp, null);
        EditText etCode = contentView.findViewById(R.id.otp);
        LinearLayout layoutTrustDevice = contentView.findViewById(R.id.trust_layout);
        CheckBox cbTrustDevice = contentView.findViewById(R.id.trust_check);

        WebAPI webApi = WebAPI.getInstance();

        // When the server does not support trusted devices, the checkbox is hidden and the token
        // is turned off up front, so the OK handler skips it.
        if (webApi.canSupportTrustDevice()) {
            layoutTrustDevice.setVisibility(View.VISIBLE);
        } else {
            layoutTrustDevice.setVisibility(View.GONE);
            loginData.setDeviceTokenEnabled(false);
        }

        // Not cancelable: only its buttons end the login attempt, which Back would leave hanging.
        mAlertDialog =  new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(contentView)
                .setCancelable(false)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    // The code is written into the shared loginData, so the retried task sends
                    // account, password and OTP together.
                    loginData.setOtpCode(etCode.getText().toString());

                    if (webApi.canSupportTrustDevice()) {
                        // if layout is gone, we already set device token to be disabled.
                        loginData.setDeviceTokenEnabled(cbTrustDevice.isChecked());
                    }

                    executeLoginTask(activity, record, loginData, isCheckingSNRequired, checkSession, showProgressDialog, showMessage, forcePair, callback);
                })
                .setNegativeButton(R.string.str_cancel, (dialog, which) -> {
                    // Cancelling ends the attempt and reports an ErrorCodeException carrying the
                    // same OTP error that opened the dialog.
                    hideMask();
                    WebAPI.getInstance().setUrl(mOldURL);
                    if (callback != null) {
                        callback.onLoginFinished(new ErrorCodeException(errInfo));
                    }
                })
                .show();
    }

    /**
     * Every error uses the pair title; nothing is shown if the activity is null or finishing, and
     * the dialog replaces the tracked mAlertDialog reference.
     */
    public void showErrorAlertDialog(Activity activity, String message) {
        if (activity != null && !activity.isFinishing()) {
            mAlertDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.str_pair)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void hideErrorAlertDialog() {
        // Casts the dialog context's base context to an Activity; it hides and clears the dialog
        // only while it is showing and that activity is not destroyed.
        if (mAlertDialog != null && mAlertDialog.isShowing() && !((Activity)(((ContextWrapper)(mAlertDialog.getContext())).getBaseContext())).isDestroyed()) {
            mAlertDialog.hide();
            mAlertDialog = null;
        }
    }

    private void showSSLAcceptChangeDialog(Activity activity,
                                           CertificateFingerprintException certEx,
                                           HistoryRecord record,
                                           LoginData loginData,
                                           boolean isCheckingSNRequired,
                                           boolean checkSession,
                                           boolean showProgressDialog,
                                           boolean showMessage,
                                           boolean forcePair,
                                           LoginCallback callback)
    {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The newly received fingerprint is inserted into the confirmation text so the user can
        // check it.
        final String receivedFingerprint = certEx.getReceivedFingerprint();

        mAlertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.str_login)
                .setMessage(String.format(Locale.getDefault(), SynoUtils.getString(R.string.replace_certificate_confirm), receivedFingerprint))
                .setCancelable(false)
                .setPositiveButton(R.string.str_yes, (dialog, which) -> {
                    // acceptNewCertificate
                    CertificateUtil.putFingerprint(certEx.getHostname(), receivedFingerprint);
                    // The accepted fingerprint is stored for the certificate's hostname before the
                    // retry, so the next handshake matches it.
                    executeLoginTask(activity, record, loginData, isCheckingSNRequired, checkSession, showProgressDialog, showMessage, forcePair, callback);
                })
                .setNegativeButton(R.string.str_no, (dialog, which) -> {
                    // refuseNewCertificate
                    hideMask();
                    // Refusing marks the status bar disconnected, restores the old URL and reports
                    // the fingerprint exception itself.
                    StatusBarController.INSTANCE.setStatusType(StatusBarController.StatusType.DISCONNECT);
                    WebAPI.getInstance().setUrl(mOldURL);
                    if (callback != null) {
                        callback.onLoginFinished(certEx);
                    }
                })
                .show();
    }

    /**
     * Replaces the process-wide HttpsURLConnection defaults, so it affects every later
     * HttpsURLConnection in the app, not just WebAPI. Verification uses VerifyCertsManager with
     * strict hostname checks; otherwise every certificate and host name is accepted. Any failure
     * is only logged, and the previous defaults stay.
     */
    private void setSSLVerifyCertificate(boolean needVerify) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            if (needVerify) {
                sslContext.init(null, new TrustManager[]{VerifyCertsManager.getInstance(true)}, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(new StrictHostnameVerifier());
            } else {
                sslContext.init(null, new TrustManager[]{TrustAllCertsManager.getInstance()}, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier((s, sslSession) -> true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Fail to set ssl verify certificate", e);
        }
    }

    /**
     * The server info is refreshed first because createDefaultCamera reads isCmsRec from it; a
     * refresh failure ends the chain without creating a camera.
     */
    private void checkCMSInfo(boolean forcePair, CheckCMSInfoCallback callback) {
        CmsInfoModel.getInstance().updateInfo((success, e) -> {
            if (!success) {
                postCheckCMSInfo(callback, false, e);
            } else {
                createDefaultCamera(forcePair, callback);
            }
        });
    }

    /**
     * Registers this device's camera from stored preferences with auto-rename on; forcePair is
     * passed through to the save request.
     */
    private void createDefaultCamera(boolean forcePair, CheckCMSInfoCallback callback) {
        boolean actFromHost = CmsInfoModel.getInstance().isCmsRec(); // for cms

        SrvCamSaveTask task = new SrvCamSaveTask();
        task.setForcePair(forcePair);
        task.setAutoRename(true);
        task.setCamId(PrefUtils.getCamId());
        task.setFrontCam(PrefUtils.isFrontCamEnabled());
        task.setAudioOn(PrefUtils.isAudioEnabled());
        // An invalid stored camera name is replaced by the app name.
        task.setCamName(CameraSettingsFragment.isInvalidName(PrefUtils.getCameraName()) ? SVSUtils.INSTANCE.getString(R.string.app_name) : PrefUtils.getCameraName());
        task.setRotByDays(PrefUtils.isRotateByDaysEnabled());
        task.setRotBySize(PrefUtils.isRotateBySizeEnabled());
        task.setRotDays(PrefUtils.getRotateDays());
        task.setRotSize(PrefUtils.getRotateSize());
        task.setActFromHost(actFromHost);
        task.setStreamInfo(PrefUtils.getResolution(), PrefUtils.getFps(), PrefUtils.getQuality());

        task.setOnCompleteListener(vo -> {
            // A positive camera id means the save worked; a missing response or an id of 0 or less
            // ends the chain with WEBAPI_ERR_UNKNOWN.
            if (vo != null && vo.getCamId() > 0) {
                int camId = vo.getCamId();
                int camIdInnerRec = vo.getCamIdOnRec();
                // The stored id is whatever CmsInfoModel derives from both the returned id and the
                // id on the recording server.
                camId = CmsInfoModel.getInstance().getCmsCorrectedCamId(camId, camIdInnerRec);
                PrefUtils.setCamId(camId);
                // Must be stored before getRecShareFolderInfo, which reads this path back to find
                // the matching share.
                PrefUtils.setRecordingStorage(vo.getSharePath());

                String newCamName = vo.getNewCamName();
                // A server-side rename from auto-rename replaces the local camera name; an empty
                // or null value keeps the old one.
                if (newCamName != null && !newCamName.isEmpty())
                    PrefUtils.setCamName(newCamName);
                getRecShareFolderInfo(callback);

            } else {
                postCheckCMSInfo(callback, false, new ErrorCodeException(Common.ErrInfo.WEBAPI_ERR_UNKNOWN));
            }
        });

        // Any exception from the save ends the chain as a failure.
        task.setOnExceptionListener(e -> postCheckCMSInfo(callback, false, e));
        task.execute();
    }

    /**
     * The result comes from the finish listener, so success means only that no exception occurred;
     * a share not found for the stored path still counts as success, with display name and quota
     * left unchanged.
     */
    private void getRecShareFolderInfo(CheckCMSInfoCallback callback) {
        SrvRecShareListTask task = new SrvRecShareListTask();
        task.setOnCompleteListener(vo -> {
            String path = PrefUtils.getRecordingStorage();
            SrvRecShareListVo.RecShare recShare = vo.getInfoByPath(path);

            if (recShare != null) {
                PrefUtils.setRecordingStorageDisplayName(recShare.getDisplayName());
                PrefUtils.setRecordingStorageQuota(recShare.getQuota());
            }
        });
        task.setOnFinishListener(() -> postCheckCMSInfo(callback, task.getException() == null, task.getException()));
        task.execute();
    }

    /**
     * Only account and password are copied; OTP and device-token settings are left for the OTP
     * dialog to set.
     */
    private LoginData getLoginData(HistoryRecord loginInfo) {
        return new LoginData()
                .setAccount(loginInfo.getAccount())
                .setPassword(loginInfo.getPassword());
    }

    /**
     * A null record is ignored; otherwise address, scheme, account and password in LoginModel are
     * overwritten together.
     */
    private void updateLoginModel(HistoryRecord info) {
        if (info == null) {
            return;
        }
        LoginModel.INSTANCE.setAddress(info.getDisplayAddress());
        LoginModel.INSTANCE.setHttps(info.isHttps());
        LoginModel.INSTANCE.setAccount(info.getAccount());
        LoginModel.INSTANCE.setPasswd(info.getPassword());
    }

    /**
     * Single exit point of the pairing chain; a null callback makes the result silent.
     */
    private void postCheckCMSInfo(CheckCMSInfoCallback callback, boolean success, Exception e) {
        if (callback != null) {
            callback.finish(success, e);
        }
    }
}
