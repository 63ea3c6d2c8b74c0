package com.zalvono.svslib.core.vos.misc

import com.google.gson.annotations.SerializedName
import com.zalvono.svslib.core.define.SVSDefine
import com.zalvono.svslib.core.vos.BasicVo

/**
 * The DTO to describe the detail information of a server.
 */
class SrvInfoVo(
    /**
     * The information of a server.
     */
    val data: InfoVo
) : BasicVo() {

    /**
     * The information of a server.
     */
    inner class InfoVo(
        /**
         * The number of [Camera]s added under this server.
         */
        val cameraNumber: Int = -1,
        /**
         * The admin flag of the current user.
         * @see isAdmin
         */
        @SerializedName("isAdmin")
        private val admin: Int = -1,
        /**
         * The [PrivAuth] of the current user.
         * @see isAdmin
         */
        val userPriv: Int = -1,
        /**
         * The number of licenses available.
         */
        @SerializedName("liscenseNumber")
        val licenseNumber: Int = -1,
        /**
         * The maximum number of Cameras that the server supports.
         */
        val maxCameraSupport: Int = -1,
        /**
         * The ADMIN path of the server.
         */
        val path: String = "",
        /**
         * The serial code of the server.
         */
        val serial: String = "",
        /**
         * The model name of the server.
         */
        @SerializedName("DSModelName")
        val dsModelName: String = "",
        /**
         * The host name of the server.
         */
        @SerializedName("hostname")
        val hostName: String = "",
        /**
         * The version of the server.
         */
        val version: PkgVerVo?,
        /**
         * The Advance Auth of the Current User.
         * @see getStrInaAdvancedPriv
         */
        @SerializedName("strInaAdvancedPriv")
        val _strInaAdvancedPriv: String? = "0",
        /**
         * Whether the current user can snapshot.
         */
        val allowSnapshot: Boolean = false,
        /**
         * Whether the current user can delete all recording.
         */
        val allowDeleteRec: Boolean = false,
        /**
         * Whether the current user can trigger recording for the specific Camera.
         */
        val allowManualRec: Boolean = false,
        /**
         * Whether the current license is enough to support this DSM.
         */
        private val isLicenseEnough: Int = -1,
        /**
         * The TZDB of this server
         */
        @SerializedName("timezoneTZDB")
        private val _timezoneTZDB: String? = "",
        /**
         * The Advance Auth of the Current User.
         * Used as a fallback when [strInaAdvancedPriv] is empty.
         */
        val inaAdvancedPriv: Long = -1
    ) {
        /**
         * Whether the current license is enough to support this DSM.
         */
        fun isLicenseEnough(): Int {
            // This returns the raw Int rather than a Boolean, so callers must compare it
            // themselves. With the constructor default it is -1. The backing value is private, so
            // this function is the only way to read it.
            return isLicenseEnough
        }

        /**
         * Whether the current user is the admin of the [SynoSvsServer].
         */
        val isAdmin: Boolean
            get() = admin == 1 || userPriv == SVSDefine.PrivAuth.PRIV_AUTH_ADMIN.value

        /**
         * The TZDB of this server
         */
        val timezoneTZDB
            get() = this._timezoneTZDB ?: ""

        /**
         * The Advance Auth of the Current User.
         */
        val strInaAdvancedPriv: String
            get() = when {
                // A null or empty string falls back to the numeric inaAdvancedPriv. A non-empty
                // string is returned unchanged, even if the number is also set.
                _strInaAdvancedPriv.isNullOrEmpty() -> when {
                    // Reversing the binary digits puts bit 0 first, so character i of the string
                    // is bit i of the number. For example, 6 is "110" in binary and becomes "011".
                    // A value of zero or below, including the -1 default, gives "0" instead.
                    inaAdvancedPriv > 0 -> StringBuilder(inaAdvancedPriv.toString(2)).reverse().toString()
                    else -> "0"
                }
                else -> _strInaAdvancedPriv
            }

        /**
         * Package version.
         */
        inner class PkgVerVo(
            val build: String,
            val major: String,
            val minor: String,
            val small: String
        )
    }
}
