/*
 * Reads and writes the library's persistent settings through SharedPreferences. Most keys live in
 * the app's default preference store, while the login URL sits in its own private file. Both
 * stores are fetched from SVSManager.context on every access, so that context must be set before
 * any member here is used. Each setter goes through the androidx edit block, which applies the
 * change without blocking. Defaults differ per key, so an unset value reads as 0, -1, false, true
 * or an empty string depending on the member.
 */
package com.zalvono.svslib.core.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import androidx.core.content.edit

import com.zalvono.svslib.core.define.SVSDefine
import com.zalvono.svslib.core.model.SVSManager

object SVSPrefUtils {

    /**
     * Names the separate preference file, not a key; that file holds only the login URL entry.
     */
    private const val PREF_NAME_LOGIN_URL = "pref_login_url"
    private const val PREF_KEY_LOGIN_URL = "login_url"
    private const val PREF_KEY_PLAYER_MUTE = "player_mute"
    private const val PREF_FIREBASE_ANALYTICS = "enable_firebase_analytics"

    private const val PREF_VERIFY_CERTIFICATE = "verify_certificate"
    private const val PREF_VERIFY_CERTIFICATE_FINGERPRINT = "verify_cert_fingerprint"
    private const val SVS_PACKAGE_BUILD_VERSION = "svs_package_build_version"
    private const val SVS_PACKAGE_BUILD_MAJOR = "svs_package_build_major"
    private const val SVS_PACKAGE_BUILD_MINOR = "svs_package_build_minor"
    private const val SVS_SETTINGS_IS_ADMIN = "isAdmin"
    private const val SVS_SETTINGS_USER_PRIV = "userPriv"

    /**
     * A getter rather than a cached field, so the store is resolved again each time from the
     * current SVSManager.context.
     */
    private val defaultPreference: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(SVSManager.context)

    private val loginPreference: SharedPreferences
        get() = SVSManager.context.getSharedPreferences(PREF_NAME_LOGIN_URL, Context.MODE_PRIVATE)

    val SVSPkgBuildVersion: Int
        get() = defaultPreference.getInt(SVS_PACKAGE_BUILD_VERSION, 0)

    fun setSVSPackageBuildVersion(version: Int) = defaultPreference.edit {
        putInt(SVS_PACKAGE_BUILD_VERSION, version)
    }

    /**
     * An unset major or minor number reads as -1, unlike the build version above, which reads as
     * 0.
     */
    var SVSPkgBuildMajor: Int
        get() = defaultPreference.getInt(SVS_PACKAGE_BUILD_MAJOR, -1)
        set(value) = defaultPreference.edit {
            putInt(SVS_PACKAGE_BUILD_MAJOR, value)
        }

    var SVSPkgBuildMinor: Int
        get() = defaultPreference.getInt(SVS_PACKAGE_BUILD_MINOR, -1)
        set(value) = defaultPreference.edit {
            putInt(SVS_PACKAGE_BUILD_MINOR, value)
        }

    // Stored as an int flag, non-zero means admin
    fun getIsAdmin(): Boolean = defaultPreference.getInt(SVS_SETTINGS_IS_ADMIN, 0) != 0

    /**
     * Stores the raw int, so any non-zero value such as 2 later reads back as true.
     */
    fun setIsAdmin(isAdmin: Int) {
        defaultPreference.edit { putInt(SVS_SETTINGS_IS_ADMIN, isAdmin) }
    }

    /**
     * A privilege that was never stored reaches SVSDefine.PrivAuth.get as -1.
     */
    fun getUserPriv(): SVSDefine.PrivAuth =
        SVSDefine.PrivAuth.get(defaultPreference.getInt(SVS_SETTINGS_USER_PRIV, -1))

    fun setUserPriv(userPriv: Int) = defaultPreference.edit { putInt(SVS_SETTINGS_USER_PRIV, userPriv) }

    var isVerifyCertificate: Boolean
        get() = defaultPreference.getBoolean(PREF_VERIFY_CERTIFICATE, false)
        set(value) = defaultPreference.edit { putBoolean(PREF_VERIFY_CERTIFICATE, value) }

    /**
     * Unlike the plain certificate flag, this one reads as true when it was never set.
     */
    var isVerifyCertificateFingerprint: Boolean
        get() = defaultPreference.getBoolean(PREF_VERIFY_CERTIFICATE_FINGERPRINT, true)
        set(value) = defaultPreference.edit { putBoolean(PREF_VERIFY_CERTIFICATE_FINGERPRINT, value) }

    /**
     * The empty-string default keeps getString non-null when no URL was saved, which the !! relies
     * on.
     */
    var loginUrl: String
        get() = loginPreference.getString(PREF_KEY_LOGIN_URL, "")!!
        set(url) = loginPreference.edit { putString(PREF_KEY_LOGIN_URL, url) }

    var playerMute: Boolean
        get() = defaultPreference.getBoolean(PREF_KEY_PLAYER_MUTE, false)
        set(isMute) = defaultPreference.edit { putBoolean(PREF_KEY_PLAYER_MUTE, isMute) }

    var firebaseAnalyticsEnabled: Boolean
        get() = defaultPreference.getBoolean(PREF_FIREBASE_ANALYTICS, false)
        set(enabled) = defaultPreference.edit { putBoolean(PREF_FIREBASE_ANALYTICS, enabled) }
}
