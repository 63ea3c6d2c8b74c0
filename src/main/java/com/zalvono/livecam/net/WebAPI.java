/*
 * Holds the shared connection state for the server's web API: the login URL, a lazily built HTTP
 * client, a cached session id, and a table that maps API names to their version range and CGI
 * path. Callers use the single instance to set or load the login URL, check an API with fetchAPI
 * or getKnownAPI, and build its address with getConnectUrl as "/webapi/<path>" on the login host.
 * The table starts with only the info API on query.cgi, so that query can run first and its answer
 * can then replace the table through setKnownAPIs. The session id is read from the persisted
 * cookie named "id", after resolving relay hosts to their real URL.
 */
package com.zalvono.livecam.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.zalvono.livecam.exceptions.NoApiException;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.net.dsmwebapi.ApiAuth;
import com.zalvono.livecam.net.dsmwebapi.ApiInfo;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.StethoUtils;
import com.zalvono.svslib.core.vos.ApiVo;
import com.zalvono.livecam.vos.dsmwebapi.QueryVo;
import com.zalvono.svslib.core.util.SVSNetworkUtils;
import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylib.syapi.webapi.net.Api;
import com.zalvono.sylib.syapi.webapi.net.ApiRetriever;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.cookieStore.CipherPersistentCookieStore;
import com.zalvono.sylib.syhttp3.cookieStore.PersistentCookieStore;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.utils.RelayCommon;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class WebAPI implements ApiRetriever {

    public static final String SZ_PATH_ENTRY_CGI = "entry.cgi";
    private static final String SZ_QUERY_PATH = "query.cgi";
    /**
     * Package-private first path segment that getConnectUrl puts in front of every API path.
     */
    static final String SZ_BASE_URL = "webapi";

    private static final String TAG = WebAPI.class.getSimpleName();
    /**
     * Used for both the connect timeout and the read timeout of each client built here.
     */
    private static final int TIME_OUT_SECONDS = 30;
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * object.
     */
    private static volatile WebAPI instance;
    private Context mContext = App.getContext();
    /**
     * Volatile and read once per call in getHttpClient; null means the next call builds a fresh
     * client with the current settings.
     */
    private volatile SyHttpClient mClient;
    /**
     * Cached login URL; null makes getUrl parse it again from preferences.
     */
    private URL mUrl;
    /**
     * Null and "" both make getSessionId search the cookie store again.
     */
    private String mSessionId;
    /**
     * Replaced wholesale by setKnownAPIs, so every lookup sees either the seed table or a full
     * query result.
     */
    private HashMap<String, ApiVo> mKnownAPIs;

    public static WebAPI getInstance() {
        if (instance == null) {
            synchronized (WebAPI.class) {
                if (instance == null) {
                    instance = new WebAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Seeds the table so the info query can be resolved before anything else is known.
     */
    private WebAPI() {
        resetKnownAPIs();
    }

    /**
     * Cookies and mSessionId are left as they are; clearCookies handles those.
     */
    public void reset() {
        resetHttpClient();
        resetKnownAPIs();
        mUrl = null;
    }

    public SyHttpClient getHttpClient() {
        // Reads the volatile field once, then locks on the same class monitor as resetHttpClient,
        // so a reset cannot interleave with building a client.
        SyHttpClient client = mClient;
        if (client == null) {
            synchronized (WebAPI.class) {
                client = mClient;
                if (client == null) {
                    client = createStandardHttpClient();
                    mClient = client;
                }
            }
        }
        return client;
    }

    /**
     * Certificate and fingerprint settings are read only here, so a change to them takes effect
     * only after resetHttpClient and the next getHttpClient.
     */
    private SyHttpClient createStandardHttpClient() {
        final PersistentCookieStore cookieStore = getCookieStore();
        SyHttpClient httpClient = new SyHttpClient();
        httpClient.setConnectTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS);
        httpClient.setReadTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS);
        // ACCEPT_ALL writes every server cookie into the persistent store, which is where
        // getSessionId later looks for the "id" cookie.
        httpClient.setCookieHandler(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
        boolean needVerifyCertificate = NetworkUtils.needVerifyCertificate(mContext);
        httpClient.setVerifyCertificate(needVerifyCertificate);
        httpClient.setVerifyCertificateFingerprint(NetworkUtils.isVerifyCertFingerprint());

        httpClient.addNetworkInterceptor(new ConnCloseInterceptor());

        // add interceptor for stetho
        StethoUtils.INSTANCE.addInterceptor(httpClient);

        return httpClient;
    }

    public void resetHttpClient() {
        synchronized (WebAPI.class) {
            mClient = null;
        }
    }

    /**
     * Returns a new store object on each call.
     */
    PersistentCookieStore getCookieStore() {
        return new CipherPersistentCookieStore(mContext);
    }

    public void clearCookies() {
        //noinspection ConstantConditions
        getCookieStore().removeAll();
        // Null, so the next getSessionId searches the store again instead of returning the old id.
        mSessionId = null;
    }

    public void resetSessionId() {
        mSessionId = "";
    }

    /**
     * Returns the cached id if non-empty; otherwise normalizes the login URL, swaps a relay host
     * for its record's real URL, and takes the first cookie named "id" (any case) for that URI. An
     * empty result is not cached, so later calls retry after a login sets the cookie.
     */
    public String getSessionId() {
        if (!TextUtils.isEmpty(mSessionId)) {
            return mSessionId;
        }

        URL url = getUrl();
        if (url == null) {
            return "";
        }

        PersistentCookieStore cookieStore = getCookieStore();
        try {
            // The same IPv4-mapping conversion that getConnectUrl applies, so the lookup uses the
            // host form that requests were sent to.
            url = SynoURL.convertIPv4MappingUrl(url);
            if (RelayUtil.isQuickConnectId(url.getHost())) {
                RelayRecord record = SVSNetworkUtils.INSTANCE.getRelayRecord(url);
                if (record != null) {
                    // For example, when the login host is a relay id with a stored record, cookies
                    // are looked up under the record's real URL, not the relay id.
                    url = record.getRealURL();
                }
            }
            if (url != null) {
                for (HttpCookie cookie : cookieStore.get(url.toURI())) {
                    if (cookie != null && cookie.getName().equalsIgnoreCase("id")) {
                        mSessionId = cookie.getValue();
                        return mSessionId;
                    }
                }
            }
        } catch (URISyntaxException e) {
            // Both failures are logged and fall through to return "".
            Log.e(TAG, "getSessionId", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "getSessionId NPE: ", e);
        }
        return "";
    }

    @Nullable
    public URL getUrl() {
        if (mUrl == null) {
            try {
                String url = PrefUtils.getLoginUrl();
                if (TextUtils.isEmpty(url))
                    return null;

                mUrl = new URL(url);
            } catch (MalformedURLException e) {
                Log.w(TAG, "incorrect url", e);
            }
        }
        return mUrl;
    }

    @Nullable
    public URL getRealURL() {
        URL url = getUrl();
        if (url == null) {
            return null;
        }

        // Normalizes first, then lets RelayUtil pick the real URL, using the scheme to tell it
        // whether HTTPS applies.
        url = SynoURL.convertIPv4MappingUrl(url);
        boolean isHttps = RelayCommon.isHttps(url.getProtocol());
        return RelayUtil.getRealURL(url, isHttps);
    }

    public void setUrl(URL url) {
        // A null argument clears the cache but keeps the stored preference, so the next getUrl
        // reloads the saved URL.
        this.mUrl = url;
        if (url != null) PrefUtils.setLoginUrl(url.toString());
    }

    public void resetKnownAPIs() {
        // The info API is known at version 1 only (min and max) on query.cgi.
        this.mKnownAPIs = new HashMap<>();
        mKnownAPIs.put(ApiInfo.SZ_API,
                new ApiVo(ApiInfo.API_VERSION, ApiInfo.API_VERSION, SZ_QUERY_PATH));
    }

    public ApiVo getKnownAPI(String apiName) {
        return mKnownAPIs != null ? mKnownAPIs.get(apiName) : null;
    }

    public void setKnownAPIs(QueryVo queryVo) {
        // A null argument leaves the table unchanged, and a result with no data falls back to the
        // seed table.
        if (queryVo == null)
            return;

        mKnownAPIs = queryVo.getData();
        if (mKnownAPIs == null) {
            resetKnownAPIs();
        }
    }

    public ApiVo fetchAPI(String apiName, int version) throws NoApiException {
        ApiVo api = getKnownAPI(apiName);
        if (api == null) {
            throw new NoApiException(NoApiException.NoAPIErrType.NO_SUCH_API, apiName);
        }
        // The range is inclusive; with min 1 and max 3, version 3 passes and version 4 throws
        // NOT_SUPPORT_VERSION.
        if ((version > api.getMaxVersion()) || (version < api.getMinVersion())) {
            throw new NoApiException(NoApiException.NoAPIErrType.NOT_SUPPORT_VERSION, Integer.toString(version));
        }
        return api;
    }

    public URL getConnectUrl(ApiVo apiVo) throws MalformedURLException {
        URL url = getUrl();
        if (url == null)
            throw new IllegalArgumentException("Login URL is null.");

        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        String file = "/" + WebAPI.SZ_BASE_URL + "/" + apiVo.getPath();

        url = new URL(protocol, host, port, file);

        url = SynoURL.convertIPv4MappingUrl(url);
        return url;
    }

    /**
     * Builds the address as getConnectUrl does, then resolves it through RelayUtil, like
     * getRealURL.
     */
    public URL getExternalConnectURL(String apiName) throws NoApiException, MalformedURLException {
        ApiVo apiVo = getKnownAPI(apiName);
        if (apiVo == null) {
            throw new NoApiException(NoApiException.NoAPIErrType.NO_SUCH_API, apiName);
        }
        URL url = getConnectUrl(apiVo);
        boolean isHttps = RelayCommon.isHttps(url.getProtocol());
        return RelayUtil.getRealURL(url, isHttps);
    }

    public boolean canSupportTrustDevice() {
        // True only once the query result lists the auth API with a max version of at least 6; the
        // seed table alone gives false.
        final ApiVo authVo = getKnownAPI(ApiAuth.SZ_API);
        return (authVo != null && authVo.getMaxVersion() >= ApiAuth.API_VERSION_OTP_TRUST_DEVICE);
    }

    @Override
    public Api retrieve(String apiName) {
        ApiVo apiVo = getKnownAPI(apiName);
        return new Api(apiVo.getMaxVersion(), apiVo.getMinVersion(), apiVo.getPath());
    }
}
