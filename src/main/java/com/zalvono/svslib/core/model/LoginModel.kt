/*
 * Holds the login session for one server as a process-wide singleton. It keeps the credentials and
 * connection flags, facts reported by the server, and one permission flag per feature. parseInfo
 * fills it from a server info response, chooses how to derive the permission flags from the API
 * version, and then marks the model initialized. parsePriv decodes a string with one character per
 * position into those flags. reset clears the credential and connection fields before a new login.
 */
package com.zalvono.svslib.core.model

import com.zalvono.svslib.core.define.SVSDefine
import com.zalvono.svslib.core.util.SVSPkgVersionUtils
import com.zalvono.svslib.core.vos.misc.SrvInfoVo

/**
 * Record if the user is logged in
 *
 * Singleton
 */
object LoginModel {

    // Privilege type
    private const val API_VERSION_PRIV_BITWISE = 5
    private const val API_VERSION_PRIV_SNAPSHOT = 4
    private const val API_VERSION_PRIV_STRING = 7

    /**
     * Becomes true only at the end of parseInfo, after every field there has been written. reset
     * does not set it back to false.
     */
    var isInited: Boolean = false
        private set

    // ------- login info related -------
    var hostName = ""
    var address = ""
    var account = ""
    var passwd = ""
    /**
     * Starts at -1 and is replaced only by parseInfo. reset does not restore it, and the same
     * holds for licenseNumber and maxCameraSupport.
     */
    var cameraNumber = -1
    var isHttps: Boolean = false
    var isAdmin: Boolean = false
    var isStayLogin: Boolean = false
    var userPriv = 0
    var isLoginLoading = false
    var licenseNumber = -1
    var maxCameraSupport = -1
    var path: String = ""
    var serial: String = ""
    var isLicenseEnough: Boolean = false
    var isVerifyCer: Boolean = false
    var pkgVerBuild: String = ""
    var pkgVerMajor: String = ""
    var pkgVerMinor: String = ""
    var pkgVerSmall: String = ""
    var timezoneTZDB: String = ""
    var timezoneDesc: String = ""

    /**
     * Define whether to allow liveview snapshot by session user privilege
     */
    var allowLiveviewSnapshot: Boolean = false

    /**
     * Define whether to allow recording snapshot by session user privilege
     */
    var allowRecSnapshot: Boolean = false

    /**
     * Define whether to allow delete recording by session user privilege
     */
    var allowDeleteRec: Boolean = false

    /**
     * Define whether to allow manual recording on liveview by session user privilege
     */
    var allowManualRec: Boolean = false

    /**
     * Define whether to allow camera edit by session user privilege
     */
    var allowCameraEdit: Boolean = false

    var allowPlayback: Boolean = false

    var allowLockRec: Boolean = false

    var allowDownloadRec: Boolean = false

    var allowSnapshotView: Boolean = false

    var allowSnapshotDelete: Boolean = false

    var allowSnapshotLock: Boolean = false

    var allowSnapshotDownload: Boolean = false

    /**
     * The home mode and live camera pairing flags are assigned only in parsePriv. On servers below
     * the bitwise API version they keep their previous values, which are false from the start.
     */
    var allowHomeModeSwitch: Boolean = false

    var allowHomeModeEdit: Boolean = false

    /**
     * Define if the current user can bind itself as HomeMode notification receiver.
     */
    var allowHomeModeBind: Boolean = false

    var allowLiveCamPair: Boolean = false

    /**
     * Picks the live view or the recording snapshot permission. Both flags already include the
     * snapshot-save package support check.
     */
    fun isAllowTakeSnapshot(isLiveView: Boolean): Boolean {
        return if (isLiveView) {
            allowLiveviewSnapshot
        } else {
            allowRecSnapshot
        }
    }

    /**
     * Clears only the credentials, the timezone fields and the connection flags. Privilege flags,
     * isInited, camera and license counts, path, serial and package version fields keep their last
     * values until the next parseInfo.
     */
    fun reset() {
        address = ""
        account = ""
        passwd = ""
        hostName = ""
        timezoneTZDB = ""
        timezoneDesc = ""
        isHttps = false
        isStayLogin = false
        isLoginLoading = false
        isAdmin = false
        userPriv = 0
    }

    fun parseInfo(vo: SrvInfoVo, apiVersion: Int) {
        cameraNumber = vo.data.cameraNumber
        isAdmin = vo.data.isAdmin
        userPriv = vo.data.userPriv
        licenseNumber = vo.data.licenseNumber
        maxCameraSupport = vo.data.maxCameraSupport
        path = vo.data.path
        serial = vo.data.serial
        hostName = vo.data.hostName

        // The apiVersion picks the permission source. Version 5 and above decode the advanced
        // privilege string, version 4 uses the server's booleans, and anything below 4 gets fixed
        // defaults. For example, apiVersion 4 with allowSnapshot true but no snapshot-save support
        // gives false for both snapshot flags.
        if (apiVersion >= API_VERSION_PRIV_BITWISE) { // version control
            parsePriv(vo.data.strInaAdvancedPriv)
        } else {
            if (apiVersion >= API_VERSION_PRIV_SNAPSHOT) { // version control
                allowLiveviewSnapshot = SVSPkgVersionUtils.isSupportSnapshotSave && vo.data.allowSnapshot
                allowRecSnapshot = SVSPkgVersionUtils.isSupportSnapshotSave && vo.data.allowSnapshot
                allowDeleteRec = vo.data.allowDeleteRec
                allowManualRec = vo.data.allowManualRec
            } else { // older version, fixed privileges
                allowLiveviewSnapshot = false
                allowRecSnapshot = false
                allowDeleteRec = false
                allowManualRec = true
            }
            // In both older branches, camera edit and playback are granted whatever the server
            // sends. The lock, download and snapshot-management flags are denied in the same way.
            allowCameraEdit = true

            allowPlayback = true
            allowLockRec = false
            allowDownloadRec = false
            allowSnapshotView = false
            allowSnapshotDelete = false
            allowSnapshotLock = false
            allowSnapshotDownload = false
        }

        // The version fields and timezoneTZDB are overwritten only when the response carries them;
        // otherwise the previous values remain. timezoneDesc is not touched here.
        if (vo.data.version != null) {
            pkgVerBuild = vo.data.version.build
            pkgVerMajor = vo.data.version.major
            pkgVerMinor = vo.data.version.minor
            pkgVerSmall = vo.data.version.small
        }

        if (vo.data.timezoneTZDB.isNotEmpty()) {
            timezoneTZDB = vo.data.timezoneTZDB
        }

        this.isInited = true
    }

    /**
     * Each flag is decoded on its own from the same string. The snapshot flags and the recording
     * download flag also need package support from SVSPkgVersionUtils, so a granted position still
     * gives false without it. A direct call changes only the privilege flags.
     */
    fun parsePriv(strInaAdvancedPriv: String) {
        allowLiveviewSnapshot = SVSPkgVersionUtils.isSupportSnapshotSave && isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_LIVEVIEW_SNAPSHOT)
        allowRecSnapshot = SVSPkgVersionUtils.isSupportSnapshotSave && isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_REC_SNAPSHOT)
        allowDeleteRec = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_REC_DELETE)
        allowManualRec = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_MANUAL_RECORD)
        allowCameraEdit = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_CAMERA_EDIT)

        allowPlayback = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_REC_PLAYBACK)
        allowLockRec = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_REC_LOCK)
        allowDownloadRec = SVSPkgVersionUtils.isSupportRecordingDownload && isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_REC_DOWNLOAD)
        allowSnapshotView = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_SNAPSHOT_VIEW)
        allowSnapshotDelete = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_SNAPSHOT_DELETE)
        allowSnapshotLock = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_SNAPSHOT_LOCK)
        allowSnapshotDownload = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_SNAPSHOT_DOWNLOAD)
        allowHomeModeSwitch = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_HOME_MODE_SWITCH)
        allowHomeModeEdit = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_HOME_MODE_EDIT)
        allowHomeModeBind = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_HOME_MODE_MOBILE_BIND)
        allowLiveCamPair = isSupportPrivilege(strInaAdvancedPriv, SVSDefine.PRIV_OPER.PRIV_LIVECAM_PAIR)
    }

    // A privilege is denied only when its position exists and is not '0'
    private fun isSupportPrivilege(strInaAdvancedPriv: String, operation: SVSDefine.PRIV_OPER): Boolean {
        // An empty string denies every privilege. A short string is treated differently: positions
        // beyond its end are allowed.
        if (strInaAdvancedPriv.isEmpty())
            return false
        // The enum ordinal is the character position. For "010", ordinal 0 reads '0' and is
        // allowed, ordinal 1 reads '1' and is denied, and ordinal 5 lies past the end (length 3 <
        // 6) and is allowed.
        return !(strInaAdvancedPriv.length >= operation.ordinal + 1 && strInaAdvancedPriv[operation.ordinal] != '0')
    }
}
