/*
 * Signs in to the server and checks that the account and Surveillance Station can be used by this
 * app. doNetworkAction loads the API list, optionally tests the current session, logs in with
 * encrypted credentials only when needed, then reads Surveillance Station info, stores its version
 * and rejects an unsupported version, a changed serial or missing permissions. It ends by
 * reporting the client type and version to the server. Server error codes are thrown, so
 * NetworkTask delivers them as faults.
 */
package com.zalvono.livecam.tasks;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.exceptions.NoApiException;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.models.LoginData;
import com.zalvono.livecam.net.WebAPI;
import com.zalvono.livecam.net.dsmwebapi.ApiAuth;
import com.zalvono.livecam.net.dsmwebapi.ApiEncrypt;
import com.zalvono.livecam.net.dsmwebapi.ApiInfo;
import com.zalvono.livecam.net.dsmwebapi.DesktopApi;
import com.zalvono.livecam.net.sswebapi.ApiSrvInfo;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.utils.PackageVersionUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.vos.BasicVo;
import com.zalvono.livecam.vos.ErrorCodeVo;
import com.zalvono.svslib.core.vos.ApiVo;
import com.zalvono.livecam.vos.dsmwebapi.EncryptVo;
import com.zalvono.livecam.vos.dsmwebapi.LoginVo;
import com.zalvono.livecam.vos.dsmwebapi.QueryVo;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.svslib.core.util.SVSPkgVersionUtils;
import com.zalvono.svslib.core.util.SVSPrefUtils;
import com.zalvono.svslib.core.vos.misc.SrvInfoVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;
import com.zalvono.sylib.syhttp3.util.CgiEncryption;
import com.zalvono.sylib.util.TrustDeviceHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoginTask extends NetworkTask<Void, Void, LoginVo> {
    private final static String TAG = LoginTask.class.getSimpleName();

    private final static String SZK_ACCOUNT = "account";
    private final static String SZK_PASSWD = "passwd";
    private final static String SZK_SESSION = "session";
    private final static String SZK_CLIENT_TIME = "client_time";
    private final static String SZK_OTP_CODE = "otp_code";
    private final static String SZK_ENABLE_DEV_TOKEN = "enable_device_token";

    private final static String SZV_SURVEILLANCE_STATION = "SurveillanceStation";
    /**
     * Holds the account, password, OTP code and device-token choice; setLoginData must be called
     * before execute because doApiLogin dereferences it.
     */
    private LoginData mLoginData;
    /**
     * When true, doNetworkAction tests the current session and skips the login if it is still
     * valid.
     */
    private boolean mBlTestSession = false;
    /**
     * When true, the serial from Surveillance Station info must match the stored one or the task
     * fails with ERR_MODIFY_TO_OTHER_DS.
     */
    private boolean mIsCheckingSNRequired = false;
    /**
     * Counts extra attempts in queryAll; it is shared across its recursive calls and never reset.
     */
    private int mRetries = 0;

    public void setLoginData(LoginData loginData) {
        mLoginData = loginData;
    }

    public void setTestSession(boolean blSet) {
        mBlTestSession = blSet;
    }

    public void setIsCheckingSNRequired(boolean isCheckingSNRequired) {
        this.mIsCheckingSNRequired = isCheckingSNRequired;
    }

    @Override
    protected LoginVo doNetworkAction() throws Exception {

        // Query API description
        queryAll();

        // Test session
        boolean blNeedToLogin = true;
        if (mBlTestSession) {
            // Any failure here, whether an error code thrown by testSession or a null result that
            // makes vo.getError fail, is logged and leaves blNeedToLogin true, so the task falls
            // back to a full login.
            try {
                BasicVo vo = testSession();
                blNeedToLogin = (vo.getError() != null);
            } catch (Exception e) {
                Log.w(TAG, "Fail to test session and try to login", e);
            }
        }

        // Stays null when the tested session is reused or when doApiLogin finds no encryption
        // info, so a null result does not mean failure.
        LoginVo login_result = null;
        if (blNeedToLogin) {
            WebAPI.getInstance().resetSessionId();
            login_result = doApiLogin();
        }

        // Fetch and update Surveillance Station info
        ApiVo infoApi = WebAPI.getInstance().getKnownAPI("SYNO.SurveillanceStation.Info");
        // If the queried API list lacks the Info API, the server is treated as lacking the
        // Surveillance Station package.
        if (infoApi == null) {
            throw new ErrorCodeException(Common.ErrInfo.ERR_PACKAGE_NOT_FOUND);
        }

        int infoApiVersion = infoApi.getMaxVersion();
        SrvInfoVo infoVo = fetchSrvInfo(infoApiVersion);
        // fetchSrvInfo returns null after a FileNotFoundException, which is reported here as a
        // network error.
        if ((infoVo == null) || (infoVo.getData() == null)) {
            throw new ErrorCodeException(Common.ErrInfo.ERR_NETWORK);

        } else {
            SrvInfoVo.InfoVo data = infoVo.getData();
            // The stored build is read before the new one is saved so they can be compared: stored
            // 100 and server 120 set the capability flag, while a stored 0 or less, or a build not
            // higher, leaves it unset.
            int currBuildVersion = SVSPrefUtils.INSTANCE.getSVSPkgBuildVersion();
            // Integer.valueOf throws NumberFormatException on a non-numeric build string, which
            // NetworkTask then reports as the fault.
            int buildVersion = Integer.valueOf(data.getVersion().getBuild());
            SVSPrefUtils.INSTANCE.setSVSPackageBuildVersion(buildVersion);
            SVSPrefUtils.INSTANCE.setSVSPkgBuildMajor(Integer.valueOf(data.getVersion().getMajor()));
            SVSPrefUtils.INSTANCE.setSVSPkgBuildMinor(Integer.valueOf(data.getVersion().getMinor()));
            // If current build version has upgraded, camera capability is needed to be synchronized.
            if (currBuildVersion > 0 && currBuildVersion < buildVersion) {
                PrefUtils.setNeedUpdateCamCap(true);
            }

            if (!SVSPkgVersionUtils.INSTANCE.isSupportLiveCam()) {
                throw new ErrorCodeException(Common.ErrInfo.ERR_UNSUPPORTED_SVS_VERSION);
            }

            String SN = infoVo.getData().getSerial();
            if (mIsCheckingSNRequired && isModifyToOtherDs(SN)) {
                throw new ErrorCodeException(Common.ErrInfo.ERR_MODIFY_TO_OTHER_DS);
            }

            // parseInfo must run before the permission checks below, which read allowLiveCamPair
            // and the admin flag from LoginModel.
            LoginModel.INSTANCE.parseInfo(infoVo, infoApiVersion);
            // DS cam should allow all LiveCam remoting accounts to pair.
            if (PackageVersionUtils.isSupportNonAdmin() && !LoginModel.INSTANCE.getAllowLiveCamPair()) {
                throw new ErrorCodeException(Common.ErrInfo.WEBAPI_ERR_NO_PERMISSION);
            }
            // When non-admin accounts are supported the pairing permission decides; otherwise only
            // an admin account passes.
            if (!PackageVersionUtils.isSupportNonAdmin() && !LoginModel.INSTANCE.isAdmin()) {
                throw new ErrorCodeException(Common.ErrInfo.WEBAPI_ERR_NOT_ADMIN);
            }
        }

        // Runs only after every check passes; an error response here fails the task even though
        // the login succeeded.
        updateLoginInfoToServer();

        return login_result;
    }

    private QueryVo queryAll() throws Exception {
        ApiInfo<QueryVo> request = new ApiInfo<>(QueryVo.class);
        request
            .setApiName("SYNO.API.Info")
            .setApiMethod("query")
            .setApiVersion(1)
            .putParam("query", "all");

        QueryVo vo = null;
        try {
            vo = request.call();
            // Retry trace: an empty first response with mRetries 0 raises it to 1 and recurses;
            // recursion stops once mRetries reaches 3, so at most four requests go out, and if the
            // innermost still gets nothing it throws ERR_NETWORK, which passes up through the
            // outer calls.
            if( (vo == null || vo.getData() == null) && 3 > mRetries ){
                ++mRetries;
                vo = queryAll();
            }
            // An error response returns null without updating WebAPI and without throwing, and
            // doNetworkAction ignores the return value.
            if( vo != null && vo.getError() != null ){
                return null;
            }
            request.updateWebAPI( vo );

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Fail to query all.", e);
        }

        // A FileNotFoundException leaves vo null, so it also ends in ERR_NETWORK.
        if (vo == null || !vo.isSuccess()) {
            throw new ErrorCodeException(Common.ErrInfo.ERR_NETWORK);
        }
        return vo;
    }

    /**
     * Returns the response only when it carries no error code; an error code is thrown, and a
     * FileNotFoundException or null response yields null.
     */
    private BasicVo testSession() throws Exception {
        DesktopApi<BasicVo> request = new DesktopApi<>(BasicVo.class);
        request
            .setApiName("SYNO.Core.Desktop.Timeout")
            .setApiMethod("check")
            .setApiVersion(1);

        try {
            BasicVo vo = request.call();
            if (vo != null) {
                ErrorCodeVo error = vo.getError();
                if (error != null) {
                    throw DesktopApi.ErrorException.fromId(error.getCode());
                }
                return vo;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Fail to test session.", e);
        }
        return null;
    }

    /**
     * Returns the login encryption parameters, or null on a null response or
     * FileNotFoundException, in which case doApiLogin sends no login.
     */
    private EncryptVo fetchEncryptInfo() throws Exception {
        ApiEncrypt<EncryptVo> request = new ApiEncrypt<>(EncryptVo.class);
        request
            .setApiName("SYNO.API.Encryption")
            .setApiMethod("getinfo")
            .setApiVersion(1);

        try {
            EncryptVo vo = request.call();
            if (vo != null) {
                ErrorCodeVo error = vo.getError();
                if (error != null) {
                    throw ApiEncrypt.ErrorException.fromId(error.getCode());
                }
            }
            return vo;
        } catch (FileNotFoundException e) {
            // Treated as no encryption info available
        }
        return null;
    }

    /**
     * Called with the Info API's max version from the queried list; returns null on
     * FileNotFoundException and maps NoApiException to ERR_PACKAGE_NOT_FOUND so a missing API
     * reads as a missing package.
     */
    private SrvInfoVo fetchSrvInfo(int version) throws Exception {
        ApiSrvInfo<SrvInfoVo> request = new ApiSrvInfo<>(SrvInfoVo.class);
        request
            .setApiName("SYNO.SurveillanceStation.Info")
            .setApiMethod("GetInfo")
            .setApiVersion(version);

        try {
            SrvInfoVo vo = request.call();
            if (vo != null) {
                com.zalvono.svslib.core.vos.ErrorCodeVo error = vo.getError();
                if (error != null) {
                    throw SSApiRequest.ErrorException.fromId(error.getCode());
                }
            }
            return vo;
        } catch (FileNotFoundException e) {
            // Treated as no info available
        } catch (NoApiException e) {
            throw new ErrorCodeException(Common.ErrInfo.ERR_PACKAGE_NOT_FOUND);
        }
        return null;
    }

    // update login info to server: client_type, client_version
    private void updateLoginInfoToServer() throws Exception {
        List<BasicKeyValuePair> postParams = new ArrayList<>();
        ApiSrvInfo<SrvInfoVo> request = new ApiSrvInfo<>(SrvInfoVo.class);

        String cusVersionName = "";
        try {
            PackageInfo pInfo = App.getContext().getPackageManager()
                    .getPackageInfo(App.getContext().getPackageName(), 0);
            // Example: versionName 2.1 and versionCode 7 give "2.1-007"; if the package lookup
            // fails the name stays empty.
            cusVersionName = String.format(Locale.US, "%s-%03d", pInfo.versionName, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        postParams.add(new BasicKeyValuePair("client_type", Integer.toString(ApiSrvInfo.SZV_LIVE_CAM_ANDROID)));
        // The version goes out wrapped in double quotes, while client_type is a plain integer
        // string.
        postParams.add(new BasicKeyValuePair("client_version", SynoUtils.getDoubleQuotedString(cusVersionName)));

        request
                .setApiName("SYNO.SurveillanceStation.Info")
                .setApiMethod("SetLoginInfo")
                .setApiVersion(ApiSrvInfo.API_SET_LOGIN_INFO_VERSION)
                .putParams(postParams);

        SrvInfoVo vo = request.call();
        if (vo != null) {
            com.zalvono.svslib.core.vos.ErrorCodeVo errorCodeVo = vo.getError();
            if (errorCodeVo != null) {
                throw SSApiRequest.ErrorException.fromId(errorCodeVo.getCode());
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // login with encrypted credentials
    private LoginVo doApiLogin() throws Exception {
        // A missing response or missing data returns null without sending a login, and
        // doNetworkAction goes on to the Info checks.
        EncryptVo vo = fetchEncryptInfo();
        if (vo == null) {
            return null;
        }

        EncryptVo.CipherDataVo data = vo.getData();
        if (data == null) {
            return null;
        }

        String _acc = mLoginData.getAccount();
        String _pwd = mLoginData.getPassword();

        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair(SZK_ACCOUNT, _acc));
        params.add(new BasicKeyValuePair(SZK_PASSWD, _pwd));

        // Only account and password pass through CgiEncryption; the remaining parameters are
        // appended in plain form afterwards.
        CgiEncryption enc = new CgiEncryption();
        enc.setPublicKeyFromB64PKCS(data.getPublicKey());
        enc.setCipherText(data.getCipherKey());
        enc.setCipherToken(data.getCipherToken());
        // Bias is server seconds minus device seconds: server time 1000 and device time 990 give
        // 10.
        int timeDiff = data.getServerTime() - (int) (System.currentTimeMillis() / 1000L);
        enc.setTimeBias(timeDiff);

        List<BasicKeyValuePair> encParams = enc.encryptFromParamList(params);
        encParams.add(new BasicKeyValuePair(SZK_SESSION, SZV_SURVEILLANCE_STATION));

        String time = Long.toString(System.currentTimeMillis() / 1000L);
        encParams.add(new BasicKeyValuePair(SZK_CLIENT_TIME, time));

        // otp_code is sent only when non-empty, and enable_device_token only alongside it when
        // trust devices are supported and enabled in the login data.
        if (!TextUtils.isEmpty(mLoginData.getOtpCode())) {
            encParams.add(new BasicKeyValuePair(SZK_OTP_CODE, mLoginData.getOtpCode()));
            if (WebAPI.getInstance().canSupportTrustDevice() && mLoginData.isDeviceTokenEnabled()) {
                encParams.add(new BasicKeyValuePair(SZK_ENABLE_DEV_TOKEN, "yes"));
            }
        }

        // A device id stored by TrustDeviceHelper for this host and account is sent with a name
        // built from Build.MODEL; an empty id sends neither.
        if (WebAPI.getInstance().canSupportTrustDevice()) {
            String device_id = TrustDeviceHelper.getInstance(App.getContext())
                        .getDeviceId(WebAPI.getInstance().getRealURL().getHost(), mLoginData.getAccount());
            if (!TextUtils.isEmpty(device_id)) {
                encParams.add(new BasicKeyValuePair("device_id", device_id));
                encParams.add(new BasicKeyValuePair("device_name", Build.MODEL + " - DS cam"));
            }
        }

        // Picks the first of the trust-device, OTP-enforced and portal versions that the server's
        // max Auth version reaches, checked in that order; if it reaches none, version stays 1.
        int version = 1;
        int authVersion = WebAPI.getInstance().getKnownAPI("SYNO.API.Auth").getMaxVersion();
        if (authVersion >= ApiAuth.API_VERSION_OTP_TRUST_DEVICE) {
            version = ApiAuth.API_VERSION_OTP_TRUST_DEVICE;
        } else if      (authVersion >= ApiAuth.API_VERSION_OTP_ENFORCED) {
            version = ApiAuth.API_VERSION_OTP_ENFORCED;
        } else if (authVersion >= ApiAuth.API_VERSION_PORTAL) {
            version = ApiAuth.API_VERSION_PORTAL;
        }

        ApiAuth<LoginVo> request = new ApiAuth<>(LoginVo.class);
        request
            .setApiName("SYNO.API.Auth")
            .setApiMethod("login")
            .setApiVersion(version)
            .putParams(encParams);

        // An error code in the response is thrown as an ApiAuth exception, failing the task before
        // the Info checks.
        LoginVo loginVo = request.call();
        if (loginVo != null) {
            ErrorCodeVo errorCodeVo = loginVo.getError();
            if (errorCodeVo != null) {
                throw ApiAuth.ErrorException.fromId(errorCodeVo.getCode());
            }
        }
        return loginVo;
    }

    /**
     * Compares with the serial saved in preferences; if that is null, equals returns false and a
     * change is reported.
     */
    private boolean isModifyToOtherDs(String serial) {
        String oldSerial = PrefUtils.getAppDsSerialNumber();
        return !serial.equals(oldSerial);
    }
}
