package com.zalvono.livecam.models;

import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.tasks.CmsGetInfoTask;
import com.zalvono.livecam.vos.sswebapi.CmsGetInfoVo;

/**
 * Singleton caching the CMS enable flag and mode. Until updateInfo succeeds, it reports CMS as
 * disabled.
 */
public class CmsInfoModel {
    private static volatile CmsInfoModel instance = null;

    public static CmsInfoModel getInstance() {
        if (null == instance) {
            synchronized (CmsInfoModel.class) {
                if (null == instance) {
                    instance = new CmsInfoModel();
                    return instance;
                }
            }
        }
        return instance;
    }

    public interface CMSInfoCallback {
        /**
         * finish, callback when the update is done
         *
         * @param isSuccess is success or not
         * @param e         error code to notice user
         */
        void finish(boolean isSuccess, Exception e);
    }

    private boolean mIsCmsEnable;
    private CmsGetInfoVo.CMS_MODE mCmsMode;

    private CmsInfoModel() {
        resetData();
    }

    /**
     * Update cms detail information
     *
     * @param callback finish callback
     */
    public void updateInfo(CMSInfoCallback callback) {
        CmsGetInfoTask task = new CmsGetInfoTask();
        task.setOnCompleteListener(vo -> {
            // A null result counts as failure with WEBAPI_ERR_UNKNOWN and leaves the cached data
            // unchanged. The callback may be null.
            if (vo == null) {
                if (callback != null) {
                    callback.finish(false, new ErrorCodeException((Common.ErrInfo.WEBAPI_ERR_UNKNOWN)));
                }
            } else {
                updateData(vo);
                if (callback != null) {
                    callback.finish(true, null);
                }
            }
        });
        // Exceptions go to the callback as they are; cached data is not touched.
        task.setOnExceptionListener(e -> {
            if (callback != null) {
                callback.finish(false, e);
            }
        });
        task.execute();
    }

    /**
     * is cms rec or not
     *
     * @return true: is rec server in cms, false: not
     */
    public boolean isCmsRec() {
        // The mode only counts while CMS is enabled.
        return mIsCmsEnable && mCmsMode == CmsGetInfoVo.CMS_MODE.CMS_REC_SERVER;
    }

    /**
     * Get cms corrected id
     *
     * @param recId    recording camId
     * @param sourceId cms source_id (which recorded camId by cms server)
     * @return sourceId when this is a cms rec server and sourceId is set, otherwise recId
     */
    public int getCmsCorrectedCamId(int recId, int sourceId) {
        // A sourceId of 0 means unset. On a CMS recording server, recId 5 with sourceId 12 gives
        // 12 and sourceId 0 gives 5; elsewhere it is always 5.
        return isCmsRec() && sourceId != 0 ? sourceId : recId;
    }

    /**
     * reset all information
     */
    public void resetData() {
        mIsCmsEnable = false;
        mCmsMode = CmsGetInfoVo.CMS_MODE.CMS_DISABLE;
    }

    private void updateData(CmsGetInfoVo vo) {
        mIsCmsEnable = vo.getData().getCentralEnable();
        mCmsMode = vo.getData().getCentralMode();
    }
}
