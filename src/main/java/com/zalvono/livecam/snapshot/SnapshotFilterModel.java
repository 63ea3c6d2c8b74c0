/*
 * Holds the snapshot list filter as three ints: from time, to time and lock status, with 0 meaning
 * "not filtered" for each. All fields are primitives, so the default shallow clone gives a fully
 * independent copy.
 */
package com.zalvono.livecam.snapshot;

public class SnapshotFilterModel implements Cloneable{

    private static final int DEF_LOCK_STS = 0;
    private static final int DEF_TIME = 0;

    public int mFrom = DEF_TIME;
    public int mTo = DEF_TIME;
    public int mLock = DEF_LOCK_STS;

    public SnapshotFilterModel() {

        reset();
    }

    @Override
    public SnapshotFilterModel clone() throws CloneNotSupportedException{

        return (SnapshotFilterModel) super.clone();
    }


    public boolean isTheSameValue(SnapshotFilterModel cmpModel){

        boolean isTheSame = true;

        // All three fields must match; the first difference found decides the result.
        if(mFrom != cmpModel.mFrom)
            isTheSame = false;
        else if(mTo != cmpModel.mTo)
            isTheSame = false;
        else if(mLock != cmpModel.mLock)
            isTheSame = false;

        return isTheSame;
    }

    public void reset(){

        mFrom = DEF_TIME;
        mTo = DEF_TIME;
        mLock = DEF_LOCK_STS;
    }

    public boolean isOnFilter(){

        // Any field off its default turns filtering on; for example, times 0 and 0 with mLock 1
        // gives true.
        return mFrom != DEF_TIME || mTo != DEF_TIME || mLock != DEF_LOCK_STS;
    }

    public boolean isFilterByLockSts(){

        return mLock != DEF_LOCK_STS;
    }
}
