/*
 * Holds the recording filter: a start and end bound in seconds, a lock status and an upload
 * status, where each default value means that part does not filter. RecordingDataSource uses
 * canShowOnline and canShowEdge to choose row sources, and isFilterByLockStatus to decide whether
 * lock changes remove rows. canShowLock and canShowByDate test single edge profiles.
 */
package com.zalvono.livecam.recording.model;

import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.edge.EdgeProfile;
import com.zalvono.livecam.recording.tasks.SrvRecordingListTask;

import java.util.Date;

public class RecordingFilterModel implements Cloneable {
    /**
     * A bound of 0 means that bound is not set.
     */
    private static final int DEF_TIME = 0;
    private static final SrvRecordingListTask.EventLockStatus DEF_LOCK_STATUS = SrvRecordingListTask.EventLockStatus.UNKNOWN;
    private static final EdgeManager.EdgeUploadStatus DEF_UPLOAD_STATUS = EdgeManager.EdgeUploadStatus.UNKNOWN;

    public int mFrom;
    public int mTo;
    public SrvRecordingListTask.EventLockStatus mLock;
    public EdgeManager.EdgeUploadStatus mUpload;

    @Override
    public RecordingFilterModel clone() throws CloneNotSupportedException {
        // Object.clone copies the four fields, which are ints and enum references.
        return (RecordingFilterModel) super.clone();
    }

    public RecordingFilterModel() {
        reset();
    }

    /**
     * Compares the four values field by field, not the object identity.
     */
    public boolean isTheSameValue(RecordingFilterModel obj) {
        return mFrom == obj.mFrom &&
                mTo == obj.mTo &&
                mLock == obj.mLock &&
                mUpload == obj.mUpload;
    }

    public void reset() {
        mFrom = DEF_TIME;
        mTo = DEF_TIME;
        mLock = DEF_LOCK_STATUS;
        mUpload = DEF_UPLOAD_STATUS;
    }

    /**
     * True when any of the four fields differs from its default.
     */
    public boolean isOnFilter() {
        return mFrom != DEF_TIME ||
                mTo != DEF_TIME ||
                isFilterByLockStatus() ||
                isFilterByUploadStatus();
    }

    boolean isFilterByLockStatus() {
        return DEF_LOCK_STATUS != mLock;
    }

    private boolean isFilterByUploadStatus() {
        return DEF_UPLOAD_STATUS != mUpload;
    }

    public boolean canShowLock(EdgeProfile profile) {
        switch (mLock) {
            case LOCK:
                return profile.isLocked();
            case NON_LOCK:
                return !profile.isLocked();
            case UNKNOWN:
            default:
                return true;
        }
    }

    /**
     * Bounds are inclusive, and milliseconds are cut to seconds; with mFrom 1000, a start of
     * 999500 ms gives 999 and is hidden.
     */
    public boolean canShowByDate(EdgeProfile edgeProfile) {
        Date eventStart = edgeProfile.startTime;
        if (!isFilterByDate())
            return true;

        if (mFrom != DEF_TIME && eventStart.getTime() / 1000 < mFrom) {
            return false;
        }

        if (mTo != DEF_TIME && eventStart.getTime() / 1000 > mTo) {
            return false;
        }
        return true;
    }

    /**
     * UPLOAD shows only online rows, NON_UPLOAD only edge rows, and any other value shows both.
     */
    boolean canShowOnline() {
        switch (mUpload) {
            case NON_UPLOAD:
                return false;
            case UPLOAD:
            default:
                return true;
        }
    }

    boolean canShowEdge() {
        switch (mUpload) {
            case UPLOAD:
                return false;
            case NON_UPLOAD:
            default:
                return true;
        }
    }

    private boolean isFilterByDate() {
        return mFrom != DEF_TIME || mTo != DEF_TIME;
    }
}
