/*
 * Fetches one page of snapshot entries filtered by camera, lock status and time range, and turns a
 * server error code in the reply into an exception. create copies the paging values and a filter
 * model into the setters. getRequest then reads all the fields when the task runs. Paging works by
 * offset and limit, and isLoadMoreTask lets callers tell a first page from a follow-up page.
 */
package com.zalvono.livecam.snapshot.tasks;

import com.zalvono.livecam.net.sswebapi.ApiSrvSnapshot;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.snapshot.SnapshotFilterModel;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;
import com.zalvono.livecam.tasks.NetworkTask;
import com.zalvono.livecam.vos.ErrorCodeVo;

public final class SrvSnapshotListTask extends NetworkTask<Void, Void, SrvSnapshotListVo> {
    /**
     * Sent as the locked parameter; create takes the value from the filter model's mLock.
     */
    public static final int LOCK_STS_ALL = 0;
    public static final int LOCK_STS_LOCKED = 1;
    public static final int LOCK_STS_UNLOCKED = 2;

    /**
     * Sent as the imgSize parameter; IMG_SIZE_ICON is the default.
     */
    public static final int IMG_SIZE_NONE = 0;
    public static final int IMG_SIZE_ICON = 1;
    public static final int IMG_SIZE_FULL = 2;

    public static final int DEF_LIMIT = 100;

    /**
     * The -1 default, and any value up to 0, leaves camId out, because getRequest sends it only
     * when it is positive.
     */
    private int mCamId = -1;
    private int mOffset = 0;
    private int mLimit = DEF_LIMIT;
    private int mImgSize = IMG_SIZE_ICON;
    private int mLockSts = LOCK_STS_ALL;
    private long mFrom = 0;
    private long mTo = 0;

    public void setCamId(int camId) {
        mCamId = camId;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void setImgSize(int imgSize) {
        mImgSize = imgSize;
    }

    public void setLockSts(int sts) {
        mLockSts = sts;
    }

    public void setFrom(long from) {
        mFrom = from;
    }

    public void setTo(long to) {
        mTo = to;
    }

    /**
     * filterModel must not be null, because its fields are read directly.
     */
    public static SrvSnapshotListTask create(int camId, int limit, int offset, int imgSize,
                                             SnapshotFilterModel filterModel) {
        final SrvSnapshotListTask task = new SrvSnapshotListTask();
        task.setCamId(camId);
        task.setImgSize(imgSize);
        task.setFrom(filterModel.mFrom);
        task.setTo(filterModel.mTo);
        task.setLockSts(filterModel.mLock);
        task.setLimit(limit);
        task.setOffset(offset);
        return task;
    }

    @Override
    protected SrvSnapshotListVo doNetworkAction() throws Exception {
        SrvSnapshotListVo vo = getRequest().call();
        if (vo != null) {
            ErrorCodeVo errorCode = vo.getError();
            if (errorCode != null) {
                throw SSApiRequest.ErrorException.fromId(errorCode.getCode());
            }
        }

        return vo;
    }

    private ApiSrvSnapshot<SrvSnapshotListVo> getRequest() {
        final ApiSrvSnapshot<SrvSnapshotListVo> request = new ApiSrvSnapshot<>(SrvSnapshotListVo.class);
        request.setApiName("SYNO.SurveillanceStation.SnapShot")
                .setApiMethod("List")
                .setApiVersion(1)
                .putParam("blIncludeRecCnt", Boolean.toString(false))
                .putParam("blIncludeAuInfo", Boolean.toString(false));
        // from and to default to 0 and are always sent, so an unset range goes out as 0 and 0
        // rather than being omitted.
        request.putParam("start", String.valueOf(mOffset))
                .putParam("limit", String.valueOf(mLimit))
                .putParam("imgSize", String.valueOf(mImgSize))
                .putParam("locked", String.valueOf(mLockSts))
                .putParam("from", String.valueOf(mFrom))
                .putParam("to", String.valueOf(mTo));

        // The test is > 0, not != -1 as in the action task, so a camId of 0 is also dropped.
        if (mCamId > 0) {
            request.putParam("camId", String.valueOf(mCamId));
        }
        return request;
    }

    /**
     * For example, offset 200 reports true, while the first page at offset 0 reports false.
     */
    public boolean isLoadMoreTask() {
        return mOffset != 0;
    }
}
