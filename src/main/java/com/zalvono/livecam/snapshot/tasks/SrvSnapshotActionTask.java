/*
 * Builds and runs one snapshot action request, with the API method name supplied by the caller,
 * and turns a server error code in the reply into a thrown exception. Callers choose one of two
 * request shapes through the setters. A non-empty id list targets those snapshots directly.
 * Otherwise the lock status and time range, plus an optional camera, describe the snapshots.
 * getRequest reads the fields only when doNetworkAction runs, so every setter must be called
 * before then.
 */
package com.zalvono.livecam.snapshot.tasks;

import com.zalvono.livecam.net.sswebapi.ApiSrvSnapshot;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.tasks.NetworkTask;
import com.zalvono.livecam.vos.BasicVo;
import com.zalvono.livecam.vos.ErrorCodeVo;

import java.util.ArrayList;

public final class SrvSnapshotActionTask extends NetworkTask<Void, Void, BasicVo> {
    /**
     * Filled by setIds; when non-empty it takes priority over every filter field in getRequest.
     */
    private ArrayList<Integer> mIds = null;
    private int mCamId = -1;
    private String mAction;
    private int mLockSts = 0;
    private long mFrom = 0;
    private long mTo = 0;

    public SrvSnapshotActionTask(String action) {
        mIds = new ArrayList<>();
        mAction = action;
    }

    public void setCamId(int camId) {
        mCamId = camId;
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
     * Copies the elements instead of keeping the caller's list, so later changes to that list do
     * not reach the request.
     */
    public void setIds(ArrayList<Integer> ids) {
        mIds.clear();
        mIds.addAll(ids);
    }

    @Override
    protected BasicVo doNetworkAction() throws Exception {
        BasicVo vo = getRequest().call();
        // A null reply is returned as is; only a reply carrying an error object is converted into
        // an exception built from its code.
        if (vo != null) {
            ErrorCodeVo errorCode = vo.getError();
            if (errorCode != null) {
                throw SSApiRequest.ErrorException.fromId(errorCode.getCode());
            }
        }

        return vo;
    }

    private ApiSrvSnapshot<BasicVo> getRequest() {
        final ApiSrvSnapshot<BasicVo> request = new ApiSrvSnapshot<>(BasicVo.class);
        // With ids present, the lock status, range and camera are ignored; for example, setIds([5,
        // 7]) together with setCamId(3) sends only objList.
        if (mIds.size() > 0) {
            request.setApiName("SYNO.SurveillanceStation.SnapShot")
                    .setApiMethod(mAction)
                    .setApiVersion(1)
                    .putParam("objList", ApiSrvSnapshot.getIdJsonStr(mIds));
        } else {
            request.setApiName("SYNO.SurveillanceStation.SnapShot")
                    .setApiMethod(mAction)
                    .setApiVersion(1)
                    .putParam("locked", String.valueOf(mLockSts))
                    .putParam("from", String.valueOf(mFrom))
                    .putParam("to", String.valueOf(mTo));
            // -1 is the unset default, and in that case camId is left out of the request.
            if (mCamId != -1) {
                request.putParam("camId", String.valueOf(mCamId));
            }
        }
        return request;
    }
}
