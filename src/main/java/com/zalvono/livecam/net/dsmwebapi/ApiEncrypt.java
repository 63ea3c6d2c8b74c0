/*
 * Sends the encryption API's requests through ApiRequest and parses the JSON reply with Gson into
 * the type given to the constructor. Its error enum holds only the common codes 100–107 and maps
 * each to a Common.ErrInfo. A call returns the parsed object, returns null for bad JSON, and lets
 * other failures propagate.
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
 * The Interactive Response Flow of SYNO.API.Encryption
 * <p>
 * API: SYNO.API.Encryption, Version: 1
 * Method:
 *
 * <ul>
 *     <li>getinfo: </li>
 * </ul>
 */
public class ApiEncrypt<Result> extends ApiRequest<Result> {

    public static final String TAG = ApiEncrypt.class.getSimpleName();

    public static final String SZ_API = "SYNO.API.Encryption";
    public static final int API_VERSION = 1;

    // Methods
    public static final String SZ_METHOD_GET_INFO = "getinfo";

    /**
     * Only the common codes are listed, so any other code becomes WEBAPI_ERR_UNKNOWN in fromId.
     */
    public enum ErrorException implements ApiRequest.ErrorCode {

        // [Common]
        WEBAPI_ERR_UNKNOWN(100, Common.ErrInfo.WEBAPI_ERR_UNKNOWN),
        WEBAPI_ERR_BAD_REQUEST(101, Common.ErrInfo.WEBAPI_ERR_BAD_REQUEST),
        WEBAPI_ERR_NO_SUCH_API(102, Common.ErrInfo.WEBAPI_ERR_NO_SUCH_API),
        WEBAPI_ERR_NO_SUCH_METHOD(103, Common.ErrInfo.WEBAPI_ERR_NO_SUCH_METHOD),
        WEBAPI_ERR_NOT_SUPPORTED_VERSION(104, Common.ErrInfo.WEBAPI_ERR_NOT_SUPPORTED_VERSION),
        WEBAPI_ERR_NO_PERMISSION(105, Common.ErrInfo.WEBAPI_ERR_NO_PERMISSION),
        WEBAPI_ERR_SESSION_TIMEOUT(106, Common.ErrInfo.WEBAPI_ERR_SESSION_TIMEOUT),
        WEBAPI_ERR_SESSION_INTERRUPT(107, Common.ErrInfo.WEBAPI_ERR_SESSION_INTERRUPT);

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
         * Linear search over the eight constants; no match returns the unknown-error exception.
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
    // ApiEncrypt Impl.
    ////////////////////////////////////////////////////////////////////

    public ApiEncrypt(Type responseVoType) {
        super(responseVoType);
    }

    /**
     * Bad JSON syntax is logged and gives null, so a caller must treat null as a failed parse, not
     * as an empty reply.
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
            // Runs on success, parse failure and thrown exceptions alike, so the reader is never
            // left open.
            if (jr != null) {
                jr.close();
            }
        }
        return null;
    }
}
