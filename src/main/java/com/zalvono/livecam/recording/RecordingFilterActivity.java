/*
 * Builds the recording filter screen with a date-time range option and two three-state options for
 * lock status and upload status. It edits a clone of the filter model held by the
 * RecordingListViewController singleton, so the shared model stays unchanged while the screen is
 * open. updateOptionsData translates the clone's enum values into option indices through the
 * static HashMaps. onActivityResult translates a picked index back through the matching
 * SparseArrays. exportModel hands the clone to the controller only when its values differ from the
 * current model.
 */
package com.zalvono.livecam.recording;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.BaseFilterActivity;
import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.filter.FilterOptionBase;
import com.zalvono.livecam.filter.FilterOptionBoolean;
import com.zalvono.livecam.filter.FilterOptionDateTime;
import com.zalvono.livecam.recording.model.RecordingFilterModel;
import com.zalvono.livecam.recording.tasks.SrvRecordingListTask;

import java.util.HashMap;

public class RecordingFilterActivity extends BaseFilterActivity<RecordingFilterModel> {

    /**
     * These option widgets are created in initOptions. updateOptionsData and onActivityResult
     * dereference them, so both must run after initOptions.
     */
    private FilterOptionDateTime mDateTimeOption = null;
    private FilterOptionBoolean mLockOption = null;
    private FilterOptionBoolean mUploadOption = null;

    @Override
    protected void initOptions() {
        mDateTimeOption = new FilterOptionDateTime(this, FilterOptionBase.optionRequestCode.REQ_DATE_TIME);
        addFilterOptions(mDateTimeOption);

        addFilterSpace();

        mLockOption = new FilterOptionBoolean(this, getString(R.string.status_locked),FilterOptionBase.optionRequestCode.REQ_LOCK);
        addFilterOptions(mLockOption);

        mUploadOption = new FilterOptionBoolean(this, getString(R.string.str_uploaded),FilterOptionBase.optionRequestCode.REQ_UPLOAD);
        addFilterOptions(mUploadOption);
    }

    @Override
    protected void updateOptionsData() {
        mDateTimeOption.setData(new FilterOptionDateTime.DateTimeParam(mCloneFilterModel.mFrom, mCloneFilterModel.mTo));

        // If mLock is not one of the three mapped statuses, for example null, get returns null and
        // that null is passed into BooleanParam.
        final Integer lockFilterKey = lockFilterMap.get(mCloneFilterModel.mLock);
        mLockOption.setData(new FilterOptionBoolean.BooleanParam(lockFilterKey));


        final Integer uploadFilterKey = uploadFilterMap.get(mCloneFilterModel.mUpload);
        mUploadOption.setData(new FilterOptionBoolean.BooleanParam(uploadFilterKey));
    }

    @Override
    protected RecordingFilterModel initCloneModel() throws CloneNotSupportedException {
        // Filter edits go to this clone, not to the controller's model. A
        // CloneNotSupportedException from clone passes out to the caller through the throws
        // clause.
        return RecordingListViewController.getInstance().getFilterModel().clone();
    }

    @Override
    protected boolean exportModel() {
        RecordingFilterModel model = RecordingListViewController.getInstance().getFilterModel();
        // Returns true only when the user changed at least one value. For example, picking the
        // same date range and statuses again leaves the controller untouched and returns false.
        if(!mCloneFilterModel.isTheSameValue(model)) {
            RecordingListViewController.getInstance().setFilterModel(mCloneFilterModel);
            return true;
        }
        return false;
    }

    @Override
    protected void resetModel() {
        // Resets only the clone; the controller's model changes only if exportModel later finds a
        // difference.
        mCloneFilterModel.reset();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the clone unchanged.
        if (Activity.RESULT_OK == resultCode) {
            if(mLockOption.isTheSameRequestCode(requestCode)){
                FilterOptionBoolean.BooleanParam result = mLockOption.parse(data, requestCode);
                // The picked index goes back through the SparseArray: 1 gives LOCK, 2 gives
                // NON_LOCK, 0 gives UNKNOWN, and any other index gives null.
                mCloneFilterModel.mLock = lockDataMap.get(result.mSelectValue);
            } else if(mDateTimeOption.isTheSameRequestCode(requestCode))  {
                FilterOptionDateTime.DateTimeParam result = mDateTimeOption.parse(data, requestCode);
                mCloneFilterModel.mFrom = result.mFrom;
                mCloneFilterModel.mTo = result.mTo;
            } else if(mUploadOption.isTheSameRequestCode(requestCode)) {
                FilterOptionBoolean.BooleanParam result = mUploadOption.parse(data, requestCode);
                mCloneFilterModel.mUpload = uploadDataMap.get(result.mSelectValue);
            }
        }
    }

    /**
     * Each status has a pair of tables. The HashMap turns a model enum into the option's index,
     * and the SparseArray turns that index back into the enum. Both tables must hold the same
     * three pairs, or a value will not survive the round trip through the option screen.
     */
    private static final HashMap<SrvRecordingListTask.EventLockStatus, Integer> lockFilterMap = new HashMap<>();
    private static final SparseArray<SrvRecordingListTask.EventLockStatus> lockDataMap = new SparseArray<>();

    private static final HashMap<EdgeManager.EdgeUploadStatus, Integer> uploadFilterMap = new HashMap<>();
    private static final SparseArray<EdgeManager.EdgeUploadStatus> uploadDataMap = new SparseArray<>();

    static final HashMap<SrvRecordingListTask.EventLockStatus, Integer> valueMap = new HashMap<>();

    static {
        // ui filter map
        lockFilterMap.put(SrvRecordingListTask.EventLockStatus.UNKNOWN, 0);
        lockFilterMap.put(SrvRecordingListTask.EventLockStatus.LOCK, 1);
        lockFilterMap.put(SrvRecordingListTask.EventLockStatus.NON_LOCK, 2);

        // data filter map
        lockDataMap.put(0, SrvRecordingListTask.EventLockStatus.UNKNOWN);
        lockDataMap.put(1, SrvRecordingListTask.EventLockStatus.LOCK);
        lockDataMap.put(2, SrvRecordingListTask.EventLockStatus.NON_LOCK);

        // ui filter map
        uploadFilterMap.put(EdgeManager.EdgeUploadStatus.UNKNOWN, 0);
        uploadFilterMap.put(EdgeManager.EdgeUploadStatus.UPLOAD, 1);
        uploadFilterMap.put(EdgeManager.EdgeUploadStatus.NON_UPLOAD, 2);

        // data filter map
        uploadDataMap.put(0, EdgeManager.EdgeUploadStatus.UNKNOWN);
        uploadDataMap.put(1, EdgeManager.EdgeUploadStatus.UPLOAD);
        uploadDataMap.put(2, EdgeManager.EdgeUploadStatus.NON_UPLOAD);
    };
}
