/*
 * Maps camera codes onto enum constants: status codes to string resource ids, privilege bit
 * values, recording states, profiles, profile setting kinds, and video and audio codec names. Each
 * Int lookup passes the code and a constant of its own enum to Common.getEnum, then casts the
 * result. The String lookups for codecs scan the constants themselves.
 */
package com.zalvono.svslib.core.define

import com.zalvono.svslib.core.R
import com.zalvono.svslib.core.util.Common

class CamDefine {
    enum class CamStatus(val resId: Int) {
        NORMAL(R.string.status_normal),
        SETTING(R.string.status_setting),
        DISCONNECTED(R.string.status_disconnected),
        UNAUTHORIZED(R.string.status_err_auth),
        RESOLUTION_ERROR(R.string.status_err_resolution),
        DISABLED(R.string.status_disabled),
        UNKNOWN(R.string.status_unknown),
        DELETED(R.string.status_deleted),
        STOPPING(R.string.status_stopping),
        CONNECTION_ERROR(R.string.error_conn_failed),
        UNSUPPORT_MPEG4(R.string.str_camera_not_support_codec),
        OTHERS(R.string.conn_status_others);

        companion object {
            /**
             * Passes UNKNOWN to Common.getEnum along with the code; the cast throws
             * ClassCastException if a constant of another enum comes back.
             */
            fun get(type: Int): CamStatus {
                return Common.getEnum(type, UNKNOWN) as CamStatus
            }
        }
    }

    /**
     * Apart from NO_ACCESS and ALL, each value is one distinct bit, so LIVEVIEW or PLAYBACK gives
     * 0x3; ALL, 0xff, sets all eight low bits.
     */
    enum class CamPrivilege(val value: Int) {
        NO_ACCESS(0x00000000),
        LIVEVIEW(0x00000001),
        PLAYBACK(0x00000002),
        LENS(0x00000004),
        AUDIO(0x00000008),
        DIGITOUT(0x00000010),
        ALL(0x000000ff),
    }

    enum class CamRecStatus {
        NONE,
        CONTINUOUS,
        MOTION_DETECTION,
        CUSTOM_1,
        CUSTOM_2,
        MANUAL,
        EXTERNAL,
        ANALYTICS,
        EDGE,
        ACTIONRULE,
        CONTINUOUS_ADVANCED,
        POS_EVENT,
        IVA_EVENT;

        companion object {
            fun get(type: Int): CamRecStatus {
                return Common.getEnum(type, NONE) as CamRecStatus
            }
        }
    }

    enum class CamProfile {
        CAM_PROFILE_TYPE_HIGH,
        CAM_PROFILE_TYPE_MEDIAN,
        CAM_PROFILE_TYPE_LOW,
        /**
         * Its ordinal, 3, equals the number of constants before it.
         */
        CAM_PROFILE_TYPE_COUNT;

        companion object {
            /**
             * Passes the middle constant, CAM_PROFILE_TYPE_MEDIAN, not the first, to
             * Common.getEnum.
             */
            fun get(type: Int): CamProfile {
                return Common.getEnum(type, CAM_PROFILE_TYPE_MEDIAN) as CamProfile
            }
        }
    }

    enum class ProfileSettingType {
        LIVE,
        LIVE_MOBILE,
        SCHE_CONT,
        SCHE_MD,
        SCHE_CUSTOM_1,
        SCHE_CUSTOM_2,
        ANALYTICS,
        ACTRULE,
        MANUAL,
        EDGE,
        ADV_SCHE_CONT,
        ADV_LIVE;

        companion object {
            fun get(type: Int): ProfileSettingType {
                return Common.getEnum(type, LIVE) as ProfileSettingType
            }
        }
    }

    enum class VideoType(val value: String) {
        UNKNOWN("unknown"),
        MJPEG("MJPEG"),
        MPEG4("MPEG4"),
        H264("H.264"),
        EMAP("EMAP"),
        MXPEG("MXPEG"),
        H265("H.265"),
        H264PLUS("H.264+"),
        H265PLUS("H.265+");

        companion object {
            fun get(type: Int): VideoType {
                return Common.getEnum(type, UNKNOWN) as VideoType
            }

            /**
             * Matches value exactly and case-sensitively, in declaration order: "H.265" gives
             * H265, but "H265" gives UNKNOWN.
             */
            fun get(type: String): VideoType {
                for (videoType in VideoType.values()) {
                    if (videoType.value == type) {
                        return videoType
                    }
                }
                return UNKNOWN
            }
        }
    }

    /**
     * The vararg makes values an Array<String> of every codec name the constant accepts.
     */
    enum class AudioType(vararg val values: String) {
        UNKNOWN("unknown"),
        PCM("PCM", "L16", "L8"),
        G711("G711", "PCMA", "PCMU"),
        G726("G726"),
        AAC("AAC", "MP4A-LATM", "MPEG4-GENERIC"),
        AMR("AMR", "AMR-WB");

        companion object {
            fun get(type: Int): AudioType {
                return Common.getEnum(type, UNKNOWN) as AudioType
            }

            /**
             * Because the substring test runs first, "G726-32" gives G726; other names must match
             * exactly, so "PCMU" gives G711 but "pcmu" gives UNKNOWN.
             */
            fun get(type: String): AudioType {
                // Any type containing a G726 name counts as G726; the rest need an exact match
                if (G726.values.any { v -> type.contains(v) }) {
                    return G726
                }
                // The first constant whose array holds type wins; "unknown" matches UNKNOWN's own
                // entry.
                for (aType in AudioType.values()) {
                    if (aType.values.contains(type)) {
                        return aType
                    }
                }
                return UNKNOWN
            }
        }
    }
}
