/*
 * Keeps one process-wide registry of API names mapped to version ranges and paths, and builds
 * request URLs and the shared HTTP client from it. AbsApi and AbsApiMethod look up versions and
 * paths here by name, so an API resolves only after appendApi has added it; reset also removes the
 * seeded info entry. The client is built once, on first access, and reads the certificate
 * preferences and the host of url at that moment.
 */
package com.zalvono.svslib.core.net

import com.zalvono.svslib.core.model.SVSManager
import com.zalvono.svslib.core.net.api.AbsApi
import com.zalvono.svslib.core.net.api.ApiInfo
import com.zalvono.svslib.core.util.SVSPrefUtils
import com.zalvono.svslib.core.vos.ApiVo
import com.zalvono.sylib.data.SynoURL
import com.zalvono.sylib.syhttp3.SyHttpClient
import com.zalvono.sylib.syhttp3.cookieStore.CipherPersistentCookieStore
import com.zalvono.sylib.syhttp3.relay.utils.RelayCommon
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil

import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object ConnectionManager {

    const val DEFAULT_VERIFY_CERTIFICATE = false
    const val DEFAULT_VERIFY_CERTIFICATE_FINGERPRINT = true

    private const val DEFAULT_DSM_HTTP_PORT = 5000
    private const val DEFAULT_DSM_HTTPS_PORT = 5001
    private const val TIME_OUT_SECONDS = 30L
    /**
     * Cached pool: threads are created on demand and reused when idle.
     */
    var networkPool: ExecutorCoroutineDispatcher = Executors.newCachedThreadPool().asCoroutineDispatcher()
    /**
     * AbsApiMethodParams copies this as its default targetUrl when an instance is created, and
     * isVerifyCertificate reads its host.
     */
    var url = URL("http", "", "")
    private var apiMap: HashMap<String, ApiVo> = hashMapOf(ApiInfo.apiName to ApiVo(1, 1, "query.cgi"))

    private const val BASE_URL = "webapi"

    /**
     * SYNCHRONIZED makes sure only one thread runs createHttpClient, so later preference changes
     * don't reach the client.
     */
    val httpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createHttpClient()
    }

    /**
     * putAll overwrites any entry with the same name, including the seeded one.
     */
    fun appendApi(apiMap: HashMap<String, ApiVo>) {
        this.apiMap.putAll(apiMap)
    }


    /**
     * Clears all known api info.
     */
    fun reset() = apiMap.clear()

    fun hasApi(apiName: String): Boolean = getApiVo(apiName) != null

    /**
     * Clamps the wanted version into the registered range; with min 1 and max 3, asking for 5
     * gives 3, asking for 0 gives 1, and an unknown name gives ErrorVersion.
     */
    fun getSupportVersion(apiName: String, version: Int): Int {
        return getApiVo(apiName)?.run {
            version.coerceIn(minVersion, maxVersion)
        } ?: AbsApi.ErrorVersion
    }

    fun getPath(apiName: String) = getApiVo(apiName)?.path ?: ""

    /**
     * Keeps protocol, host and port but replaces the path; for the info API the result ends in
     * /webapi/query.cgi.
     */
    fun getConvertUrl(targetUrl: URL, api: AbsApi) = SynoURL.convertIPv4MappingUrl(
            URL(
                    targetUrl.protocol,
                    targetUrl.host,
                    targetUrl.port,
                    "/$BASE_URL/${api.path}"
            ))

    fun getRealURL(targetUrl: URL, api: AbsApi): URL {
        return RelayUtil.getRealURL(getConvertUrl(targetUrl, api), RelayCommon.isHttps(getConvertUrl(targetUrl, api).protocol))
    }

    private fun getApiVo(apiName: String): ApiVo? {
        return apiMap[apiName]
    }

    internal fun createHttpClient() = SyHttpClient().apply {

        setConnectTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
        setReadTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
        setCookieHandler(CookieManager(CipherPersistentCookieStore(SVSManager.context), CookiePolicy.ACCEPT_ALL))

        // Verify certificate Setting
        setVerifyCertificate(isVerifyCertificate())
        setVerifyCertificateFingerprint(SVSPrefUtils.isVerifyCertificateFingerprint)

    }

    /**
     * Certificate checks stay off when the host is a QuickConnect ID according to RelayUtil,
     * whatever the preference says.
     */
    private fun isVerifyCertificate(): Boolean {
        return SVSPrefUtils.isVerifyCertificate && !RelayUtil.isQuickConnectId(url.host)
    }

}
