/*
 * Lets the user edit the snapshot list's date-time range and lock status on a working copy of the
 * filter held by the shared SnapshotListViewController. initCloneModel copies the controller's
 * filter, and updateOptionsData shows that copy's values in the date-time and lock options.
 * Results from the option screens arrive in onActivityResult and are written back into the copy.
 * exportModel hands the copy to the controller only when it differs from the current filter. The
 * two option fields are null until initOptions runs, so updateOptionsData and onActivityResult
 * depend on it having run first.
 */
package com.zalvono.livecam.snapshot;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.BaseFilterActivity;
import com.zalvono.livecam.filter.FilterOptionBase;
import com.zalvono.livecam.filter.FilterOptionBoolean;
import com.zalvono.livecam.filter.FilterOptionDateTime;

public class SnapshotFilterActivity extends BaseFilterActivity<SnapshotFilterModel> {

    private FilterOptionBoolean mLockOption = null;
    private FilterOptionDateTime mDateTimeOption = null;

    @Override
    protected void initOptions() {

        // The date-time option is added first, then a spacer, then the lock option, which sets
        // their order on screen.
        mDateTimeOption = new FilterOptionDateTime(this,FilterOptionBase.optionRequestCode.REQ_DATE_TIME);
        addFilterOptions(mDateTimeOption);
        addFilterSpace();
        mLockOption = new FilterOptionBoolean(this,getString(R.string.status_locked) ,FilterOptionBase.optionRequestCode.REQ_LOCK);
        addFilterOptions(mLockOption);
    }

    @Override
    protected void updateOptionsData() {

        mDateTimeOption.setData(new FilterOptionDateTime.DateTimeParam(mCloneFilterModel.mFrom,mCloneFilterModel.mTo));
        // The model's lock status is converted to the option's selected value through getLockValue
        // in the get direction.
        mLockOption.setData(new FilterOptionBoolean.BooleanParam(getLockValue(true,mCloneFilterModel.mLock)));

    }

    @Override
    protected SnapshotFilterModel initCloneModel() throws CloneNotSupportedException {

        // Works on a clone so edits can be thrown away without touching the controller's filter
        // until exportModel.
        return SnapshotListViewController.getInstance().getFilterModel().clone();
    }

    @Override
    protected boolean exportModel() {

        // Returns true only when the copy differs in from, to or lock; the controller then holds
        // this same clone object, not a further copy.
        boolean isChanged = false;
        SnapshotFilterModel oriModel = SnapshotListViewController.getInstance().getFilterModel();

        if (! mCloneFilterModel.isTheSameValue(oriModel)) {
            isChanged = true;
            SnapshotListViewController.getInstance().setFilterModel(mCloneFilterModel);
        }
        return isChanged;
    }

    @Override
    protected void resetModel() {
        // Clears only the working copy; the controller's filter stays as it was until exportModel
        // runs.
        mCloneFilterModel.reset();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are applied, so a cancelled option screen leaves the copy
        // unchanged.
        if( Activity.RESULT_OK == resultCode) {

            if (mLockOption.isTheSameRequestCode(requestCode)) {

                FilterOptionBoolean.BooleanParam optionData = mLockOption.parse(data,requestCode);
                // The option's selected value goes back through getLockValue in the reverse
                // direction before it is stored as the model's lock status.
                mCloneFilterModel.mLock = getLockValue(false,optionData.mSelectValue);

            } else if (mDateTimeOption.isTheSameRequestCode(requestCode)) {

                FilterOptionDateTime.DateTimeParam optionData = mDateTimeOption.parse(data,requestCode);
                mCloneFilterModel.mFrom = optionData.mFrom;
                mCloneFilterModel.mTo = optionData.mTo;

            }
        }
    }


    // Maps between the model's lock status and the option's selected value, in either direction
    private int getLockValue(boolean isGet,int key){


        // The table pairs each of 0, 1 and 2 with itself, so for those inputs both directions
        // return the input unchanged; for example, key 2 gives 2.
        SparseArray<Integer> arrLock = new  SparseArray<>();
        arrLock.append(0, 0);
        arrLock.append(1, 1);
        arrLock.append(2, 2);

        return isGet ? arrLock.get(key):arrLock.keyAt(arrLock.indexOfValue(key));
    }

}
