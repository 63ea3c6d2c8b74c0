/*
 * Sends one check request to the SYNO.Core.Desktop.Timeout API at version 1 and turns the JSON
 * reply into the type given at construction, using Gson. The inherited doRequest supplies a
 * JsonReader, which call() owns and closes. Server error ids become ErrorCodeException values
 * through the nested enum's fromId.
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

public class DesktopApi<Result> extends ApiRequest<Result> {
    private static final String SZ_TAG = DesktopApi.class.getSimpleName();

    public static final String SZ_API = "SYNO.Core.Desktop.Timeout";
    public static final String SZ_METHOD = "check";
    public static final int API_VERSION = 1;

    /**
     * Holds only the generic error ids 100 to 107. It has none of the 400-range codes found in the
     * Surveillance Station table.
     */
    public enum ErrorException implements ErrorCode {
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

        ErrorException(int id, Common.ErrInfo errInfo) {
            this.id = id;
            connInfo = errInfo;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Common.ErrInfo getConnInfo() {
            return connInfo;
        }

        /**
         * Scans every constant in order. An id with no entry, such as 999, falls back to
         * WEBAPI_ERR_UNKNOWN, the same as id 100. Id 106 gives the session-timeout info.
         */
        public static ErrorCodeException fromId(int id) {
            for (ErrorException code : ErrorException.values()) {
                if (code.id == id) {
                    return new ErrorCodeException(code.connInfo);
                }
            }
            return new ErrorCodeException(Common.ErrInfo.WEBAPI_ERR_UNKNOWN);
        }
    }

    public DesktopApi(Type result) {
        super(result);
    }

    /**
     * Returns null when Gson reports malformed or mismatched JSON, and only logs those two cases.
     * Any other exception, including one from the request, goes to the caller.
     */
    @Override
    public Result call() throws Exception {

        JsonReader reader = null;

        try {

            reader = doRequest();
            Gson gson = new Gson();
            return gson.fromJson(reader, mResponseVoType);

        } catch (MalformedJsonException ex) {

            Log.e(SZ_TAG, "MalformedJsonException: " + ex.getMessage());

        } catch (JsonSyntaxException ex) {

            Log.e(SZ_TAG, "JsonSyntaxException: " + ex.getMessage());

        } finally {

            // Also runs after a successful return. The null check covers a doRequest that threw
            // before the reader was assigned.
            if (reader != null) {
                reader.close();
            }
        }

        return null;
    }
}
