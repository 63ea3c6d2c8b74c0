/*
 * Represents the reply to a snapshot save request: the nested data object is exposed through
 * getData, and read-only getters read its fields. getData returns null when the reply had no data
 * section.
 */
package com.zalvono.livecam.snapshot.vos;

import com.zalvono.livecam.vos.BasicVo;

public class SrvSnapshotSaveVo extends BasicVo {
    private SurvSnapshotSaveDataVo data;

    public SurvSnapshotSaveDataVo getData() {
        return data;
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing SrvSnapshotSaveVo; it has
     * only the no-argument constructor.
     */
    public class SurvSnapshotSaveDataVo {
        private long createTime;
        private boolean blShareAvail;
        private boolean success;
        private int snapshotId;

        public SurvSnapshotSaveDataVo() {
        }

        public boolean isShareAvail() {
            return blShareAvail;
        }

        public long getCreateTime() {
            return createTime;
        }

        public int getSnapshotId() {
            return snapshotId;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
