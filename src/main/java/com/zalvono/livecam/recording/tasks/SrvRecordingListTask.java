/*
 * Queries one page of recordings from the server's List method, with filters set through chained
 * setters before the task runs. getRequest turns the fields into string parameters and leaves out
 * those still at their unset value. doNetworkAction raises the response's error code as an
 * exception, and onPostSuccess keeps the result for getQueryResult. Offset and limit page through
 * the results, and isLoadMoreTask tells a later page from the first.
 */
package com.zalvono.livecam.recording.tasks;

import com.zalvono.livecam.net.sswebapi.ApiSrvRecording;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.tasks.NetworkTask;
import com.zalvono.svslib.core.vos.ErrorCodeVo;
import com.zalvono.svslib.core.vos.rec.SVSRecListVo;

import java.util.Collections;
import java.util.List;

public class SrvRecordingListTask extends NetworkTask<Void, Void, SVSRecListVo> {
    private static final int DEF_LIMIT = 100;

    private static final String SZK_OFFSET = "offset";
    private static final String SZK_LIMIT = "limit";
    private static final String SZK_LOCKED = "locked";
    private static final String SZK_CAMERA_IDS = "cameraIds";
    private static final String SZK_FROM_TIME = "fromTime";
    private static final String SZK_TO_TIME = "toTime";
    private static final String SZK_ORDER_METHOD = "orderMethod";
    private static final String SZK_EVT_SRC_TYPE = "evtSrcType";
    private static final String SZK_EVT_SRC_ID = "evtSrcId";
    private static final String SZK_SNAPSHOT = "blIncludeSnapshot";

    // query parameters
    private int mOffset = 0;
    /**
     * At most 100 recordings per page unless setLimit changes it.
     */
    private int mLimit = DEF_LIMIT;
    private List<Integer> mCameraIdList = null;//a list of camera IDs
    private long mFrom = 0; //query from time
    private long mTo = 0; //query to time
    private SQL_ORDER_METHOD mOrderMethod = SQL_ORDER_METHOD.SQL_ORDER_DESC;// the order of the query result
    private EventLockStatus mLockStatus = EventLockStatus.UNKNOWN;
    private EVT_TYPE mEvtSrcType = EVT_TYPE.LOCAL;
    /**
     * -1 means no source id; getRequest sends evtSrcId only when it differs.
     */
    private int mEvtSrcId = -1;

    /**
     * Null until the task succeeds.
     */
    private SVSRecListVo mQueryResult;

    public SrvRecordingListTask setEvtSrcType(EVT_TYPE evtSrcType) {
        mEvtSrcType = evtSrcType;
        return this;
    }

    public SrvRecordingListTask setEvtSrcId(int mountId) {
        mEvtSrcId = mountId;
        return this;
    }

    public SrvRecordingListTask setOffset(int offset) {
        mOffset = offset;
        return this;
    }

    public SrvRecordingListTask setLimit(int limit) {
        mLimit = limit;
        return this;
    }

    public SrvRecordingListTask setCamId(int id) {
        // Replaces any earlier list with an immutable single-id list.
        mCameraIdList = Collections.singletonList(id);
        return this;
    }

    public SrvRecordingListTask setCameraIdList(List<Integer> idList) {
        // The list is kept as passed, not copied, so changes made before the task runs reach the
        // request.
        mCameraIdList = idList;
        return this;
    }

    /**
     * Takes milliseconds; getRequest sends seconds, and 0 leaves the bound out.
     */
    public SrvRecordingListTask setTimeFrom(long timeStamp) {
        mFrom = timeStamp;
        return this;
    }

    public SrvRecordingListTask setTimeTo(long timeStamp) {
        mTo = timeStamp;
        return this;
    }

    public SrvRecordingListTask setLockStatus(EventLockStatus lockStatus) {
        mLockStatus = lockStatus;
        return this;
    }

    public SrvRecordingListTask setOrderMethod(SQL_ORDER_METHOD method) {
        mOrderMethod = method;
        return this;
    }

    public SVSRecListVo getQueryResult() {
        return mQueryResult;
    }

    @Override
    protected SVSRecListVo doNetworkAction() throws Exception {
        SVSRecListVo listVo = getRequest().call();
        if (listVo != null) {
            ErrorCodeVo error = listVo.getError();
            if (error != null) {
                throw SSApiRequest.ErrorException.fromId(error.getCode());
            }
        }
        return listVo;
    }

    @Override
    protected void onPostSuccess(SVSRecListVo result) {
        // Stored before the base handling runs, so getQueryResult is already set during it.
        mQueryResult = result;
        super.onPostSuccess(result);
    }

    private ApiSrvRecording<SVSRecListVo> getRequest() {
        final ApiSrvRecording<SVSRecListVo> recording = new ApiSrvRecording<>(SVSRecListVo.class);
        recording.setApiName("SYNO.SurveillanceStation.Recording")
                .setApiMethod("List")
                .setApiVersion(ApiSrvRecording.API_VERSION_FIFTH)
                .putParam(SZK_SNAPSHOT, Boolean.toString(true));
        // Offset, limit, lock filter, order and source type are always sent, even at their
        // defaults.
        recording.putParam(SZK_OFFSET, String.valueOf(mOffset))
                .putParam(SZK_LIMIT, String.valueOf(mLimit))
                .putParam(SZK_LOCKED, String.valueOf(mLockStatus.ordinal()))
                .putParam(SZK_ORDER_METHOD, Integer.toString(mOrderMethod.ordinal()))
                .putParam(SZK_EVT_SRC_TYPE, Integer.toString(mEvtSrcType.ordinal()));
        if(mEvtSrcId != -1){
            recording.putParam(SZK_EVT_SRC_ID, Integer.toString(mEvtSrcId));
        }

        //camera ID is not necessary
        if (mCameraIdList != null && !mCameraIdList.isEmpty()) {
            // Ids are joined with commas and wrapped in literal double quotes, e.g. [3, 7] becomes
            // "3,7" with the quotes included.
            StringBuilder orig = new StringBuilder();
            for (int id : mCameraIdList) {
                if (orig.length() > 0) {
                    orig.append(",");
                }
                orig.append(id);
            }
            String idListStr = "\"" + orig.toString() + "\"";
            recording.putParam(SZK_CAMERA_IDS, idListStr);
        }

        if (mFrom != 0) {
            // Integer division drops the milliseconds: 90500 becomes 90.
            long time = mFrom / 1000;
            recording.putParam(SZK_FROM_TIME, String.valueOf(time));
        }

        if (mTo != 0) {
            long time = mTo / 1000;
            recording.putParam(SZK_TO_TIME, String.valueOf(time));
        }

        return recording;
    }

    public boolean isLoadMoreTask() {
        // Any nonzero offset counts as a later page.
        return mOffset != 0;
    }

    /**
     * Declaration order matters because ordinals are sent as the locked filter, so UNKNOWN is 0.
     */
    public enum EventLockStatus {
        UNKNOWN,
        NON_LOCK,
        LOCK,
    }

    public enum SQL_ORDER_METHOD {
        SQL_NO_ORDER,
        SQL_ORDER_DESC,
        SQL_ORDER_ASC,
        SQL_ORDER_ASC_BY_START_TIME,
    }

    /**
     * The ordinal is sent as evtSrcType; the default LOCAL sends 1.
     */
    public enum EVT_TYPE {
        NONE,
        LOCAL,
        REC_SERVER,
        MOUNT
    }
}
