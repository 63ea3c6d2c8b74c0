/*
 * Reports analytics through Firebase. One preference flag switches analytics collection and crash
 * reporting on or off together. A login event is logged whose key is chosen from the connectivity
 * type of the current web API URL. The analytics instance is created on first use from
 * SVSManager.context, so that context must be set before any call that logs or toggles collection.
 */
package com.zalvono.livecam.models

import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.zalvono.livecam.R
import com.zalvono.livecam.net.WebAPI
import com.zalvono.livecam.utils.CrashlyticsUtils
import com.zalvono.svslib.core.define.TAG
import com.zalvono.svslib.core.model.SVSManager
import com.zalvono.svslib.core.util.SVSNetworkUtils
import com.zalvono.svslib.core.util.SVSPrefUtils
import com.zalvono.svslib.core.util.SVSUtils

import java.util.regex.Pattern

object FirebaseManager : TAG {

    private const val LOGIN_BY_IP             = "syno_login_by_ip"
    private const val LOGIN_BY_QC_LAN         = "syno_login_by_quickconnect_lan"
    private const val LOGIN_BY_QC_WAN_DDNS    = "syno_login_by_quickconnect_wan_ddns"
    private const val LOGIN_BY_QC_WAN_IP      = "syno_login_by_quickconnect_wan_ip"
    private const val LOGIN_BY_QC_WAN_PUNCH   = "syno_login_by_quickconnect_wan_punch"
    private const val LOGIN_BY_QC_TUNNEL      = "syno_login_by_quickconnect_tunnel"
    private const val LOGIN_BY_DNS            = "syno_login_by_dns"

    private val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(SVSManager.context)
    }

    /**
     * Stores the choice first so isAnalyticsEnabled and summary reflect it, then applies it to
     * analytics collection and crash reporting.
     */
    fun setAnalyticsEnabled(enabled: Boolean) {
        SVSPrefUtils.firebaseAnalyticsEnabled = enabled
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled)
        CrashlyticsUtils.enable(enabled)
    }

    fun isAnalyticsEnabled() = SVSPrefUtils.firebaseAnalyticsEnabled

    val summary get() = SVSUtils.getString(
            if (SVSPrefUtils.firebaseAnalyticsEnabled) R.string.common_on else R.string.common_off
    )

    private fun sendAnalyticsLogEvent(strKey: String) {
        Log.i(TAG(), "sendAnalyticsLogEvent key = $strKey")
        firebaseAnalytics.logEvent(strKey, Bundle())
    }

    /**
     * Returns null without logging when the web API has no URL. Connectivity type 1 is split
     * further by whether the host looks like a domain name.
     */
    fun sendLoginType(): Unit? {
        // Map the connectivity type of the current login URL to an analytics event key
        val key = WebAPI.getInstance().url?.let {
            when (SVSNetworkUtils.getConnectivity(it)) {
                5 -> LOGIN_BY_QC_WAN_IP
                2 -> LOGIN_BY_QC_LAN
                3 -> LOGIN_BY_QC_WAN_DDNS
                6 -> LOGIN_BY_QC_WAN_PUNCH
                7 -> LOGIN_BY_QC_TUNNEL
                1 -> {
                    if (isDNS()) LOGIN_BY_DNS else LOGIN_BY_IP
                }
                else -> ""
            }
        }

        return key?.let { sendAnalyticsLogEvent(it) }
    }

    private fun isDNS(): Boolean {
        val regexPattern = "^([a-zA-Z0-9]+(-[a-zA-Z0-9]+)*\\.)+[a-zA-Z]{2,}(:[0-9]+)?$"
        return Pattern.compile(regexPattern).matcher(WebAPI.getInstance().url?.host?: "").matches()
    }
}
