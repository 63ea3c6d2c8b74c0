/*
 * Sends the auth API request through ApiRequest and parses the JSON reply with Gson into the type
 * given to the constructor. The version constants mark feature levels;
 * WebAPI.canSupportTrustDevice compares the server's auth max version against the trust-device
 * level. The nested enum maps numeric server error codes to Common.ErrInfo values: common codes
 * 100–107 and auth codes 400–411.
 */
package com.zalvono.livecam.net.dsmwebapi;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.net.ApiRequest;

import java.lang.reflect.Type;

/**
 * The Interactive Response Flow of SYNO.API.Auth
 * <p>
 * API: SYNO.API.Auth, Version: 1
 * Method:
 *
 * <ul>
 *     <li>LOGIN:
 *     http://203.0.113.10:5000/webapi/auth.cgi?api=SYNO.API.Auth&method=login&version=1&account=USER&passwd=PASSWORD&session=HttpUI&format=cookie </li>
 *     <li>LOGOUT: </li>
 * </ul>
 */
public class ApiAuth<Result> extends ApiRequest<Result> {

    public static final String TAG = ApiAuth.class.getSimpleName();

    public static final String SZ_API = "SYNO.API.Auth";
    public static final int API_VERSION = 1;
    public static final int API_VERSION_PORTAL = 4;
    public static final int API_VERSION_OTP_ENFORCED = 5;
    /**
     * WebAPI.canSupportTrustDevice compares this value with the max version that the server
     * reports for this API.
     */
    public static final int API_VERSION_OTP_TRUST_DEVICE = 6;

    // Methods
    public static final String SZ_METHOD_LOGIN = "login";
    public static final String SZ_METHOD_LOGOUT = "logout";

    /**
     * Each constant pairs the numeric code from a server reply with the ErrInfo used to build an
     * ErrorCodeException.
     */
    public enum ErrorException implements ErrorCode {

        // [Common]
        WEBAPI_ERR_UNKNOWN(100, Common.ErrInfo.WEBAPI_ERR_UNKNOWN),
        WEBAPI_ERR_BAD_REQUEST(101, Common.ErrInfo.WEBAPI_ERR_BAD_REQUEST),
        WEBAPI_ERR_NO_SUCH_API(102, Common.ErrInfo.WEBAPI_ERR_NO_SUCH_API),
        WEBAPI_ERR_NO_SUCH_METHOD(103, Common.ErrInfo.WEBAPI_ERR_NO_SUCH_METHOD),
        WEBAPI_ERR_NOT_SUPPORTED_VERSION(104, Common.ErrInfo.WEBAPI_ERR_NOT_SUPPORTED_VERSION),
        WEBAPI_ERR_NO_PERMISSION(105, Common.ErrInfo.WEBAPI_ERR_NO_PERMISSION),
        WEBAPI_ERR_SESSION_TIMEOUT(106, Common.ErrInfo.WEBAPI_ERR_SESSION_TIMEOUT),
        WEBAPI_ERR_SESSION_INTERRUPT(107, Common.ErrInfo.WEBAPI_ERR_SESSION_INTERRUPT),

        // [SYNO.API.Auth]
        WEBAPI_AUTH_ERR_INVALID(400, Common.ErrInfo.WEBAPI_AUTH_ERR_INVALID),
        WEBAPI_AUTH_ERR_DISABLED(401, Common.ErrInfo.WEBAPI_AUTH_ERR_DISABLED),
        WEBAPI_AUTH_ERR_PRIVILEGE(402, Common.ErrInfo.WEBAPI_AUTH_ERR_PRIVILEGE),
        WEBAPI_AUTH_OTP_REQUIRE(403, Common.ErrInfo.WEBAPI_AUTH_ERR_OTP_REQUIRE),
        WEBAPI_AUTH_OTP_INVALID(404, Common.ErrInfo.WEBAPI_AUTH_ERR_OTP_INVALID),
        WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID(405, Common.ErrInfo.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID),
        WEBAPI_AUTH_OTP_ENFORCED(406, Common.ErrInfo.WEBAPI_AUTH_ERR_OTP_ENFORCED),
        WEBAPI_AUTH_ERR_AUTO_BLOCK_MAX_TRIES(407, Common.ErrInfo.WEBAPI_AUTH_ERR_AUTO_BLOCK_MAX_TRIES),
        WEBAPI_AUTH_ERR_PWD_EXP_NO_CHANGEABLE(408, Common.ErrInfo.WEBAPI_AUTH_ERR_PWD_EXP_NO_CHANGEABLE),
        WEBAPI_AUTH_ERR_PWD_EXP(409, Common.ErrInfo.WEBAPI_AUTH_ERR_PWD_EXP),
        WEBAPI_AUTH_ERR_PWD_MUSH_CHANGE(410, Common.ErrInfo.WEBAPI_AUTH_ERR_PWD_MUSH_CHANGE),
        WEBAPI_AUTH_ERR_ACC_LOCKED(411, Common.ErrInfo.WEBAPI_AUTH_ERR_ACC_LOCKED);

        private int id;
        private Common.ErrInfo connInfo;

        ErrorException(int id, Common.ErrInfo connInfo) {
            this.id = id;
            this.connInfo = connInfo;
        }

        public int getId() {
            return id;
        }

        public Common.ErrInfo getConnInfo() {
            return connInfo;
        }

        /**
         * Linear search over all constants; an unlisted code such as 999 yields
         * WEBAPI_ERR_UNKNOWN, the same as code 100.
         */
        public static ErrorCodeException fromId(int errno) {
            for (ErrorException errorCode : ErrorException.values()) {
                if (errorCode.id == errno)
                    return new ErrorCodeException(errorCode.connInfo);
            }
            return new ErrorCodeException(Common.ErrInfo.WEBAPI_ERR_UNKNOWN);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // ApiAuth Impl.
    ////////////////////////////////////////////////////////////////////

    public ApiAuth(Type responseVoType) {
        super(responseVoType);
    }

    /**
     * Gets a reader from doRequest and parses it into mResponseVoType. Malformed or mistyped JSON
     * is logged and returns null, and any other exception reaches the caller.
     */
    public Result call() throws Exception {
        JsonReader jr = null;
        try {
            jr = doRequest();
            return new Gson().fromJson(jr, mResponseVoType);

        } catch (MalformedJsonException e) {
            Log.e(TAG, "MalformedJsonException: " + e.getMessage());
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: " + e.getMessage());
        } finally {
            // Closes the reader on every path; it is null only if doRequest itself threw.
            if (jr != null) {
                jr.close();
            }
        }
        return null;
    }
}
