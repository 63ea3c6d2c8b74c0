/*
 * Base for every Surveillance Station request class: it passes the result type to ApiRequest and
 * adds a shared table of server error ids. Subclasses use the inherited request and parse logic,
 * and fromId turns a server error id into an ErrorCodeException carrying the matching
 * Common.ErrInfo.
 */
package com.zalvono.livecam.net.sswebapi;

import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.net.ApiRequest;

import java.lang.reflect.Type;

public abstract class SSApiRequest<Result> extends ApiRequest<Result> {
    /**
     * Covers the generic ids 100 to 107, the same as the desktop table, plus Surveillance Station
     * ids in the 400 and 500 ranges. Ids must stay unique, because fromId returns the first match.
     */
    public enum ErrorException implements ApiRequest.ErrorCode {
        WEBAPI_ERR_UNKNOWN(100, Common.ErrInfo.WEBAPI_ERR_UNKNOWN),
        WEBAPI_ERR_BAD_REQUEST(101, Common.ErrInfo.WEBAPI_ERR_BAD_REQUEST),
        WEBAPI_ERR_NO_SUCH_API(102, Common.ErrInfo.WEBAPI_ERR_NO_SUCH_API),
        WEBAPI_ERR_NO_SUCH_METHOD(103, Common.ErrInfo.WEBAPI_ERR_NO_SUCH_METHOD),
        WEBAPI_ERR_NOT_SUPPORTED_VERSION(104, Common.ErrInfo.WEBAPI_ERR_NOT_SUPPORTED_VERSION),
        WEBAPI_ERR_NO_PERMISSION(105, Common.ErrInfo.WEBAPI_ERR_NO_PERMISSION),
        WEBAPI_ERR_SESSION_TIMEOUT(106, Common.ErrInfo.WEBAPI_ERR_SESSION_TIMEOUT),
        WEBAPI_ERR_SESSION_INTERRUPT(107, Common.ErrInfo.WEBAPI_ERR_SESSION_INTERRUPT),

        WEBAPI_ERR_EXECUTE_FAILED(400, Common.ErrInfo.WEBAPI_ERR_EXECUTE_FAILED),
        WEBAPI_ERR_PARAM_INVALID(401, Common.ErrInfo.WEBAPI_ERR_PARAM_INVALID),
        WEBAPI_ERR_CAM_DISABLED(402, Common.ErrInfo.WEBAPI_ERR_CAM_DISABLED),
        WEBAPI_ERR_INSUFFICIENT_LICENSE(403, Common.ErrInfo.WEBAPI_ERR_INSUFFICIENT_LICENSE),
        WEBAPI_ERR_REACH_PLATFORM_MAX(413, Common.ErrInfo.WEBAPI_ERR_REACH_PLATFORM_MAX),
        WEBAPI_ERR_CAMERA_NAME_REPETITION(420, Common.ErrInfo.WEBAPI_ERR_CAMERA_NAME_REPETITION),
        WEBAPI_ERR_REC_STORAGE_DUPLICATED(446, Common.ErrInfo.WEBAPI_ERR_REC_STORAGE_DUPLICATED),
        WEBAPI_ERR_REC_SHARE_ABNORMAL(484, Common.ErrInfo.WEBAPI_ERR_REC_SHARE_ABNORMAL),
        WEBAPI_ERR_CLIENT_BLOCKED(533, Common.ErrInfo.WEBAPI_ERR_CLIENT_BLOCKED);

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
         * Linear scan over all constants. Id 420 yields the camera-name-repetition info. An id
         * with no entry, such as 410, falls back to WEBAPI_ERR_UNKNOWN, the same result as id 100.
         */
        public static ErrorCodeException fromId(int id) {
            for (ErrorException code : values()) {
                if (code.id == id) {
                    return new ErrorCodeException(code.connInfo);
                }
            }
            return new ErrorCodeException(Common.ErrInfo.WEBAPI_ERR_UNKNOWN);
        }
    }

    /**
     * Subclasses pass a Type rather than a Class, so generic result types can be described.
     */
    public SSApiRequest(Type result) {
        super(result);
    }
}
