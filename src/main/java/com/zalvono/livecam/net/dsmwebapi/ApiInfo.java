/*
 * Sends the info API's query request through ApiRequest and parses the reply into the caller's
 * type. The parsed QueryVo can then be passed to updateWebAPI, which replaces WebAPI's known-API
 * table so that later requests find their paths and version ranges. This API is the only entry in
 * WebAPI's seed table, which lets the query run before any other API is known.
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
import com.zalvono.livecam.vos.dsmwebapi.QueryVo;

import java.lang.reflect.Type;

/**
 * The Interactive Response Flow of SYNO.API.Info
 * <p>
 * API: SYNO.API.Info, Version: 1
 * Method:
 * <ul>
 * <li>query: </li>
 * </ul>
 */
public class ApiInfo<Result> extends ApiRequest<Result> {

    public static final String TAG = ApiInfo.class.getSimpleName();

    public static final String SZ_API = "SYNO.API.Info";
    public static final int API_VERSION = 1;

    // Methods
    public static final String SZ_METHOD_QUERY = "query";

    // Params
    public static final String SZK_QUERY = "query";
    /**
     * Value sent for the SZK_QUERY parameter.
     */
    public static final String SZV_ALL = "all";

    /**
     * Covers only the common codes 100–107; any other number falls back to WEBAPI_ERR_UNKNOWN.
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
         * Linear search; duplicates cannot arise because each constant has a distinct id.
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
    // ApiInfo Impl.
    ////////////////////////////////////////////////////////////////////

    public ApiInfo(Type responseVoType) {
        super(responseVoType);
    }

    /**
     * Parses with a new Gson each call; the result is null when the JSON is malformed or does not
     * fit mResponseVoType.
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
            if (jr != null) {
                jr.close();
            }
        }
        return null;
    }

    /**
     * Passes the query result to WebAPI.setKnownAPIs through the base class's mWebapi; a null
     * result leaves the table as it is, and a result with no data restores the seed table.
     */
    public void updateWebAPI(QueryVo responseVo) {
        mWebapi.setKnownAPIs(responseVo);
    }
}
