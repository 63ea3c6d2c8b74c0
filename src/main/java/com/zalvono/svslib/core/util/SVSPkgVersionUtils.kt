package com.zalvono.svslib.core.util

/**
 * This file is DSM package version check.
 * Need to update the version code when DSM complete the related API.
 *
 */
object SVSPkgVersionUtils {
    const val DSCAM_MIN_SUPPORT_VERSION = "6.1"
    const val LIVECAM_MIN_SUPPORT_VERSION = "8.2.0"
    /**
     * Every threshold is a package build number. A feature is on when the stored build is at least
     * that value.
     */
    private const val PKG_VERSION_SUPPORT_RTSP_STREAMING = 4024
    private const val PKG_VERSION_NEW_WEBAPI = 3647
    private const val PKG_VERSION_CMS_WEBAPI = 3649
    private const val PKG_VERSION_SURVEILLANCE_7 = 3600
    private const val PKG_VERSION_SURVEILLANCE_8 = 5122
    /**
     * Used the other way round: builds below this count as 6.2 or older, and that includes the
     * default 0.
     */
    private const val PKG_VERSION_SUPPORT_MULTI_MANAGER = 3380
    /**
     * Also gates isSupportLicenseWebapi, while the list method needs only 4610.
     */
    private const val PKG_VERSION_SUPPORT_CMS_SLAVEDS_MIN_VERSION = 4649
    private const val PKG_SUPPORT_CMS_SLAVEDS_LIST_VERSION = 4610
    private const val PKG_VERSION_CUSTOM_EVENT = 3724
    private const val PKG_VERSION_SUPPORT_ACTION_RULE_REC = 3751
    private const val PKG_VERSION_SLAVE_REC_LOG_SYNC_REMOVED = 5019
    private const val PKG_VERSION_SET_LOGIN_INFO = 5045
    private const val DSCAM_MIN_SUPPORT = 2983
    private const val LIVECAM_MIN_SUPPORT = 5761
    private const val PKG_VERSION_SUPPORT_ADV_CONT_REC = 5049
    private const val PKG_VERSION_SEPARATED_STREAM_KEY = 5041
    private const val PKG_VERSION_RECORDING_PICKER_WEBAPI = 3978

    /**
     * Same build as PKG_VERSION_SUPPORT_CMS_SLAVEDS_MIN_VERSION, so recording download and the
     * license web API switch on together.
     */
    private const val PKG_VERSION_SUPPORT_RECORDING_DOWNLOAD = 4649

    private const val PKG_VERSION_SUPPORT_HOME_MODE = 5331
    private const val PKG_VERSION_SUPPORT_HOME_MODE_WIFI_ENHANCEMENT = 5417

    /**
     * Same build as PKG_VERSION_SUPPORT_ADV_CONT_REC, so multi-stream and advanced continuous
     * recording always match.
     */
    private const val PKG_SUPPORT_MULTIPLE_STREAM_MIN_VERSION = 5049
    private const val PKG_SUPPORT_NOTI_EVENT_SETTING = 5847
    private const val PKG_SUPPORT_WEBSOCKET_STREAM_MIN_VERSION = 5832
    private const val PKG_SUPPORT_REC_ADV_FILTER_VERSION = 5798
    private const val PKG_VERSION_SUPPORT_EVENT_LIST_ORDER_METHOD = 3662
    private const val PKG_VERSION_SUPPORT_LICENSE_TEST_ACTIVATION = 5600
    /**
     * Same build as PKG_SUPPORT_REC_ADV_FILTER_VERSION, so Live Cam Edge and the recording
     * advanced filter always match.
     */
    private const val PKG_VERSION_SUPPORT_EDGE = 5798

    private const val PKG_VERSION_SUPPORT_CLIENT_BLOCKED = 5661

    private const val PKG_VERSION_SUPPORT_PERSIONAL_NOTIFICATION = 5997

    /**
     * Shares 6138 with PKG_VERSION_SUPPORT_TIMEZONE_TZDB.
     */
    private const val PKG_VERSION_SUPPORT_NON_ADMIN_PUSH_ENABLED_INFO = 6138
    private const val PKG_VERSION_SUPPORT_TIMEZONE_TZDB = 6138
    private const val PKG_VERSION_SUPPORT_RECORDING_GET_THUMBNAIL = 6009
    /**
     * With this default, every "at least" check is false and isSurveillanceStation6_2orBelow is
     * true.
     */
    const val DEF_PACKAGE_BUILD_VERSION = 0
    /**
     * Read from preferences on every access, so the checks follow the stored build.
     * isSupportSnapshotSave is the one check that reads the major version instead.
     */
    private val pkgBuildVersion: Int
        get() = SVSPrefUtils.SVSPkgBuildVersion

    /**
     * Support RTSP Streaming File
     */
    val isSupportRtspStreaming: Boolean
        get() = PKG_VERSION_SUPPORT_RTSP_STREAMING <= pkgBuildVersion

    /**
     * Support DS cam
     */
    val isSupportDScam: Boolean
        get() = DSCAM_MIN_SUPPORT <= pkgBuildVersion

    /**
     * Support new web API
     */
    val isSupportNewWebAPI: Boolean
        get() = PKG_VERSION_NEW_WEBAPI <= pkgBuildVersion

    /**
     * Support CMS web API.
     */
    val isSupportCmsWebAPI: Boolean
        get() = PKG_VERSION_CMS_WEBAPI <= pkgBuildVersion

    /**
     * Check Surveillance Station version is 7.0 or above.
     *
     * @return true if version is greater than or equal to 7.0, otherwise false.
     */
    val isSurveillanceStation7orAbove: Boolean
        get() = PKG_VERSION_SURVEILLANCE_7 <= pkgBuildVersion

    /**
     * Check Surveillance Station version is 8.0 or above.
     *
     * @return true if version is greater than or equal to 8.0, otherwise false.
     */
    val isSurveillanceStation8orAbove: Boolean
        get() = PKG_VERSION_SURVEILLANCE_8 <= pkgBuildVersion

    /**
     * Check Surveillance Station version is lower than 6.2.
     *
     * @return true if the version is lower than 6.2, otherwise false.
     *
     * NOTE: Can NOT use the principle "this <= pkgBuildVersion" to make this API =>
     * [PKG_VERSION_SUPPORT_MULTI_MANAGER] is only introduced to mark the the minimum supported version to 6.2
     */
    val isSurveillanceStation6_2orBelow: Boolean
        get() = PKG_VERSION_SUPPORT_MULTI_MANAGER > pkgBuildVersion

    /**
     * Support license web API.
     *
     * @return true if support.
     */
    val isSupportLicenseWebapi: Boolean
        get() = PKG_VERSION_SUPPORT_CMS_SLAVEDS_MIN_VERSION <= pkgBuildVersion

    /**
     * Support custom event.
     *
     * @return true if support.
     */
    val isSupportCustomEvent: Boolean
        get() = PKG_VERSION_CUSTOM_EVENT <= pkgBuildVersion

    /**
     * External App supports Rec.ActionRule.Setting Check function
     * [PKG_VERSION_SUPPORT_ACTION_RULE_REC]
     *
     * @return true if support.
     */
    fun supportActionRuleRec(): Boolean {
        // Works the same as the property checks; it is only written as a function.
        return PKG_VERSION_SUPPORT_ACTION_RULE_REC <= pkgBuildVersion
    }

    /**
     * Whether the slave recording log sync is removed.
     * [PKG_VERSION_SLAVE_REC_LOG_SYNC_REMOVED]
     */
    val isSlaveRecLogSyncRemoved: Boolean
        get() = PKG_VERSION_SLAVE_REC_LOG_SYNC_REMOVED <= pkgBuildVersion

    /**
     * Support setting login info.
     * [PKG_VERSION_SET_LOGIN_INFO]
     */
    fun supportSetLoginInfo(): Boolean {
        return PKG_VERSION_SET_LOGIN_INFO <= pkgBuildVersion
    }

    /**
     * Indicate support Adv Continuous recording
     *
     * @return true if support.
     */
    fun supportAdvContRec(): Boolean {
        return PKG_VERSION_SUPPORT_ADV_CONT_REC <= pkgBuildVersion
    }

    /**
     * If Surveillance Station support Seperated RTSP streaming key.
     *
     * @return true if supported.
     */
    val isSeparatedStmKey: Boolean
        get() = PKG_VERSION_SEPARATED_STREAM_KEY <= pkgBuildVersion

    /**
     * Support HomeMode API
     *
     * @return true if support.
     */
    val isSupportHomeMode: Boolean
        get() = PKG_VERSION_SUPPORT_HOME_MODE <= pkgBuildVersion

    /**
     * Support HomeMode API with Wi-Fi quick function.
     * @see .isSupportHomeMode
     *
     * @return true if support.
     */
    val isSupportHomeModeWiFiEnhancement: Boolean
        get() = PKG_VERSION_SUPPORT_HOME_MODE_WIFI_ENHANCEMENT <= pkgBuildVersion

    val isSupportLicenseTestActivation: Boolean
        get() = PKG_VERSION_SUPPORT_LICENSE_TEST_ACTIVATION <= pkgBuildVersion

    val isSupportRecordingPickerWebAPI: Boolean
        get() = PKG_VERSION_RECORDING_PICKER_WEBAPI <= pkgBuildVersion

    val isSupportEventListOrderMethod: Boolean
        get() = PKG_VERSION_SUPPORT_EVENT_LIST_ORDER_METHOD <= pkgBuildVersion

    /**
     * Support Method List (CMS mode). Example: CMS
     * @return true if support.
     */
    val isSupportCMSSlaveDSListMethod: Boolean
        get() = PKG_SUPPORT_CMS_SLAVEDS_LIST_VERSION <= pkgBuildVersion

    /**
     * Support client blocked
     *
     * @return true if support.
     */
    val isSupportClientBlocked: Boolean
        get() = PKG_VERSION_SUPPORT_CLIENT_BLOCKED <= pkgBuildVersion

    /**
     * Support WebSocket streaming
     *
     * @return true if support.
     */
    val isSupportWebSocketStreaming: Boolean
        get() = PKG_SUPPORT_WEBSOCKET_STREAM_MIN_VERSION <= pkgBuildVersion

    /**
     * Always false, so isSupportWebSocketStreaming alone never enables WebSocket streaming.
     */
    val isAllowWebSocketStreaming: Boolean
        get() = false

    /**
     * Whether FW supports Multi-steaming of SVS.
     * @see .PKG_SUPPORT_MULTIPLE_STREAM_MIN_VERSION
     */
    val isSupportMultipleStream: Boolean
        get() = PKG_SUPPORT_MULTIPLE_STREAM_MIN_VERSION <= pkgBuildVersion

    /**
     * True from build 4649, the same build as isSupportLicenseWebapi.
     */
    val isSupportRecordingDownload: Boolean
        get() = PKG_VERSION_SUPPORT_RECORDING_DOWNLOAD <= pkgBuildVersion

    /**
     * Uses the Surveillance Station 8 threshold, so it matches isSurveillanceStation8orAbove.
     */
    val isSupportFailOverServer: Boolean
        get() = PKG_VERSION_SURVEILLANCE_8 <= pkgBuildVersion

    /**
     * Whether FW supports personal notification.
     * @return true if FW supports the package version of SS which contains this feature, otherwise false.
     */
    val isSupportPersonalNotification: Boolean
        get() = PKG_VERSION_SUPPORT_PERSIONAL_NOTIFICATION <= pkgBuildVersion

    /**
     * Whether FW supports notification event setting.
     * @return true if FW supports the package version of SS which contains this feature, otherwise false.
     */
    val isSupportNotificationEventSetting: Boolean
        get() = PKG_SUPPORT_NOTI_EVENT_SETTING <= pkgBuildVersion

    /**
     * True from build 6138, the same build as isSupportNonAdminPushEnabledInfo.
     */
    val isSupportTimeZoneTZDB: Boolean
        get() = PKG_VERSION_SUPPORT_TIMEZONE_TZDB <= pkgBuildVersion

    /**
     * Whether FW supports non-admin push enabled info.
     * It uses the same package version as [.isSupportTimeZoneTZDB].
     *
     * @return true if FW supports the package version of SS which contains this feature, otherwise false.
     */
    val isSupportNonAdminPushEnabledInfo: Boolean
        get() = PKG_VERSION_SUPPORT_NON_ADMIN_PUSH_ENABLED_INFO <= pkgBuildVersion

    /**
     * Support get recording thumbnail.
     *
     * @return true if support.
     */
    val isSupportRecordingGetThumbnail: Boolean
        get() = PKG_VERSION_SUPPORT_RECORDING_GET_THUMBNAIL <= pkgBuildVersion

    /**
     * True from build 5798, the same build as isSupportLiveCamEdge.
     */
    val isSupportRecordingAdvFilter: Boolean
        get() = PKG_SUPPORT_REC_ADV_FILTER_VERSION <= pkgBuildVersion

    /**
     * Whether DSM supports Live Cam.
     *
     * @see .LIVECAM_MIN_SUPPORT
     */
    val isSupportLiveCam: Boolean
        get() = LIVECAM_MIN_SUPPORT <= pkgBuildVersion

    /**
     * Whether DSM supports Live Cam Edge.
     *
     * @see .PKG_VERSION_SUPPORT_EDGE
     */
    val isSupportLiveCamEdge: Boolean
        get() = PKG_VERSION_SUPPORT_EDGE <= pkgBuildVersion

    /**
     * Whether the package major version is 7 or above.
     * @return true if support.
     */
    val isSupportSnapshotSave: Boolean
        get() = 7 <= SVSPrefUtils.SVSPkgBuildMajor
}
