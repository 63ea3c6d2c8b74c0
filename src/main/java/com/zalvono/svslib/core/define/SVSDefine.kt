/*
 * Holds app-wide constants: a local id of 0, two camera-kind labels, user-role and camera
 * privilege bit values, and a list of operation privileges known by ordinal. Only PrivAuth offers
 * a lookup from an integer, through Common.getEnum with PRIV_AUTH_NO_ACCESS as the second argument
 * and a cast of the result.
 */
package com.zalvono.svslib.core.define

import com.zalvono.svslib.core.util.Common

object SVSDefine {
    const val LOCAL_DS_ID: Int = 0
    const val LIVECAM: String = "LiveCam"
    const val DSCAM: String = "DS cam"

    /**
     * ADMIN, MANAGER and VIEWER are the separate bits 1, 2 and 4, so ADMIN with VIEWER combines to
     * 0x5; PRIV_AUTH_ALL, 0xff, sets all eight low bits.
     */
    enum class PrivAuth(val value: Int) {
        PRIV_AUTH_NO_ACCESS(0x00000000),
        PRIV_AUTH_ADMIN(0x00000001),
        PRIV_AUTH_MANAGER(0x00000002),
        PRIV_AUTH_VIEWER(0x00000004),
        PRIV_AUTH_ALL(0x000000ff);

        companion object {
            fun get(type: Int): PrivAuth {
                return Common.getEnum(type, PRIV_AUTH_NO_ACCESS) as PrivAuth
            }
        }
    }

    /**
     * Uses the same bit values as CamDefine.CamPrivilege from none through DIGIOUT, without an
     * all-bits constant.
     */
    enum class CamPrivType(val value: Int) {
        CAM_PRIV_NONE(0x00000000),
        CAM_PRIV_LIVEVIEW(0x00000001),
        CAM_PRIV_PLAYBACK(0x00000002),
        CAM_PRIV_LENS(0x00000004),
        CAM_PRIV_AUDIO(0x00000008),
        CAM_PRIV_DIGIOUT(0x00000010),
    }

    /**
     * These constants carry no explicit values, so each is identified only by its ordinal; adding
     * one anywhere but directly before PRIV_TOTAL_NUM shifts every later ordinal.
     */
    enum class PRIV_OPER {
        PRIV_MANUAL_RECORD,
        PRIV_LIVEVIEW_SNAPSHOT,
        PRIV_REC_PLAYBACK,
        PRIV_REC_DOWNLOAD,
        PRIV_REC_LOCK,
        PRIV_REC_DELETE,
        PRIV_EDGE_DELETE,
        PRIV_LOG_DOWNLOAD,
        PRIV_LOG_SHOW,
        PRIV_REC_SNAPSHOT,
        PRIV_SNAPSHOT_VIEW,
        PRIV_SNAPSHOT_EDIT,
        PRIV_SNAPSHOT_DOWNLOAD,
        PRIV_SNAPSHOT_LOCK,
        PRIV_SNAPSHOT_DELETE,
        PRIV_REC_EXPORT,
        PRIV_REC_MOUNT,
        PRIV_CAMERA_EDIT,
        PRIV_CAMERA_ADD_DEL,
        PRIV_EMAP_EDIT,
        PRIV_EMAP_ADD_DEL,
        PRIV_IOMODULE_EDIT,
        PRIV_IOMODULE_ADD_DEL,
        PRIV_LOG_CLEAR,
        PRIV_REC_TRUNC,
        PRIV_LAYOUT_EDIT,
        PRIV_LAYOUT_ADD_DEL,
        PRIV_HOME_MODE_SWITCH,
        PRIV_HOME_MODE_EDIT,
        PRIV_HOME_MODE_MOBILE_BIND,
        PRIV_IVA_EDIT,
        PRIV_IVA_ADD_DEL,

        PRIV_ARCH_REC_PLAY,

        PRIV_DOOR_VIEW,
        PRIV_DOOR_EDIT_CONTROLLER,
        PRIV_DOOR_ADD_DEL_CONTROLLER,
        PRIV_DOOR_ENABLE_DISABLE_CONTOLLER,
        PRIV_DOOR_EDIT_CARDHOLDER_ACCESSRULE,
        PRIV_DOOR_ADD_DEL_CARDHOLDER_ACCESSRULE,
        PRIV_DOOR_IMPORT_CARDHOLDER,
        PRIV_DOOR_BLOCK_CARDHOLDER,
        PRIV_DOOR_ACK_LOG,
        PRIV_DOOR_DOWNLOAD_LOGS,
        PRIV_DOOR_CLEAR_LOGS,
        PRIV_DOOR_SAVE_ADV_SETTINGS,

        PRIV_INTERCOM_MANUAL_LOCK,
        PRIV_INTERCOM_MANUAL_UNLOCK,
        PRIV_INTERCOM_MANUAL_ACCESS,
        PRIV_INTERCOM_DOWNLOAD_LOG,
        PRIV_INTERCOM_CLEAR_LOG,

        PRIV_TRANS_DEVICE_VIEW,
        PRIV_TRANS_DEVICE_EDIT_DEVICE,
        PRIV_TRANS_DEVICE_ADD_DEL,
        PRIV_TRANS_DEVICE_ENABLE,
        PRIV_TRANS_DEVICE_EDIT_ARCHIVE_SETTING,
        PRIV_TRANS_DEVICE_LOCK,
        PRIV_TRANS_DEVICE_DEL_HISTORY,
        PRIV_TRANS_DEVICE_DOWNLOAD_HISTORY,
        PRIV_IPSPEAKER_EDIT_SPEAKER,
        PRIV_IPSPEAKER_ADD_DEL_SPEAKER,
        PRIV_IPSPEAKER_ENABLE_DISABLE_SPEAKER,

        PRIV_TIMELAPSE_EDIT_TASK,
        PRIV_TIMELAPSE_ADD_DEL_TASK,

        PRIV_VIEW_IVA_RESULT,
        PRIV_LOCK_UNLOCK_IVA_RESULT,
        PRIV_DOWNLOAD_IVA_RESULT,
        PRIV_DEL_IVA_RESULT,

        PRIV_LIVECAM_PAIR,

        /**
         * As the last constant, its ordinal equals the number of operations before it.
         */
        PRIV_TOTAL_NUM
    }
}
