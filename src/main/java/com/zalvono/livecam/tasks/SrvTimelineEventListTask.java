/*
 * Queries the recorded-event intervals of a time range, optionally limited to one camera on one
 * server, using the recording picker's interval enumeration. The chainable setters fill the
 * camera, server id, range and recording flag. `doNetworkAction` delegates to `fetchApiEventList`,
 * which retries when the reply has no data. On success, `onPostSuccess` keeps the result so
 * `getQueryResult` can return it after the task finishes.
 */
package com.zalvono.livecam.tasks;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvono.livecam.net.sswebapi.ApiSrvRecordingPicker;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.svslib.core.vos.ErrorCodeVo;
import com.zalvono.svslib.core.vos.timeline.SVSTimelineListVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SrvTimelineEventListTask extends NetworkTask<Void, Void, SVSTimelineListVo> {
    private static final String TAG = SrvTimelineEventListTask.class.getSimpleName();

    private static final int EVENT_MAP_INTERVAL = 5;

    public static final String SZK_CONTENT = "content";
    public static final String SZK_CAMERA_LIST = "camList";
    public static final String SZK_RECORDING = "recording";
    public static final String SZK_DSID = "dsId";
    public static final String SZK_FROM = "from";
    public static final String SZK_TO = "to";

    /**
     * -1 means unset. The request names a camera only when both this and `mDsId` are set.
     */
    private int mCamId = -1;
    private int mDsId = -1;
    private Date mStartDate = new Date();
    private Date mStopDate = new Date();
    private SVSTimelineListVo mEventQueryVo;
    private SVSTimelineListVo mQueryResult;
    private boolean mIsRecording;
    /**
     * Counts retries over the whole life of this instance and is never reset, so one instance
     * makes at most four requests in total.
     */
    private int mRetries = 0;

    public SrvTimelineEventListTask setRecording(boolean isRecording) {
        mIsRecording = isRecording;
        return this;
    }

    public SrvTimelineEventListTask setCamId(int camId) {
        mCamId = camId;
        return this;
    }

    public SrvTimelineEventListTask setDsId(int dsId) {
        mDsId = dsId;
        return this;
    }

    public SrvTimelineEventListTask setStartTime(Date startTime) {
        // Copies the milliseconds into the task's own `Date`, so later changes to the caller's
        // object do not change the query. A null argument throws.
        mStartDate.setTime(startTime.getTime());
        return this;
    }

    public SrvTimelineEventListTask setStopTime(Date stopTime) {
        mStopDate.setTime(stopTime.getTime());
        return this;
    }

    /**
     * Null until the task has succeeded.
     */
    public SVSTimelineListVo getQueryResult() {
        return mQueryResult;
    }

    @Override
    protected SVSTimelineListVo doNetworkAction() throws Exception {

        Log.d(TAG, "fetch Timeline from " + mStartDate + " to " + mStopDate);
        mEventQueryVo = fetchApiEventList();
        return mEventQueryVo;
    }

    @Override
    protected void onPostSuccess(SVSTimelineListVo result) {
        mQueryResult = result;
        super.onPostSuccess(result);
    }

    private SVSTimelineListVo fetchApiEventList() throws Exception {

        List<BasicKeyValuePair> params = new ArrayList<>();

        JsonArray camList = new JsonArray();
        // With camera 7 on server 0, `content` becomes [{"dsId":0,"camList":[7]}]. If either id is
        // unset, it stays [] and no camera is named.
        if (mCamId != -1 && mDsId != -1) {
            JsonObject camObj = new JsonObject();
            JsonArray cams = new JsonArray();
            cams.add(mCamId);
            camObj.addProperty(SZK_DSID, mDsId);
            camObj.add(SZK_CAMERA_LIST, cams);
            camList.add(camObj);
        }

        params.add(new BasicKeyValuePair(SZK_CONTENT, camList.toString()));
        params.add(new BasicKeyValuePair(SZK_RECORDING, mIsRecording ? "true": "false"));
        if (mStartDate != null) {
            // The server takes epoch seconds, so 90,000 ms is sent as "90".
            params.add(new BasicKeyValuePair(SZK_FROM, Long.toString(mStartDate.getTime() / 1000)));
        }
        if (mStopDate != null) {
            params.add(new BasicKeyValuePair(SZK_TO, Long.toString(mStopDate.getTime() / 1000)));
        }

        ApiSrvRecordingPicker<SVSTimelineListVo> request = new ApiSrvRecordingPicker<>(SVSTimelineListVo.class);
        request.setApiName("SYNO.SurveillanceStation.RecordingPicker")
                .setApiMethod("EnumInterval")
                .setApiVersion(1)
                .putParams(params);

        SVSTimelineListVo queryResult = request.call();

        // retry up to 3 times when the response carries no data
        if ((queryResult == null || queryResult.getData() == null) && mRetries < 3 ) {
            mRetries++;
            queryResult = fetchApiEventList();
        }

        // The error check runs only when the reply is not null. If no data arrives after the
        // retries, a reply without data, or null, is returned.
        if (queryResult != null) {
            ErrorCodeVo errorVo = queryResult.getError();
            if (errorVo != null) {
                throw SSApiRequest.ErrorException.fromId(errorVo.getCode());
            }
        }


        return queryResult;
    }
}
