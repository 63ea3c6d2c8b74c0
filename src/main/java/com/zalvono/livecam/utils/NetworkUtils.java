/*
 * Answers connection questions using the shared WebAPI URL, the websocket state, stored
 * preferences and relay records. It also builds Glide image requests that carry the session
 * cookie. The two QuickConnect checks need a URL and at least one relay record before they ask
 * SVSNetworkUtils for the URL's connectivity code.
 */
package com.zalvono.livecam.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.net.WebAPI;
import com.zalvono.livecam.websockets.CommuWebsocket;
import com.zalvono.svslib.core.util.SVSNetworkUtils;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.net.URL;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();
    public static final String SZ_VERIFY_CERTIFICATE = "verify_certificate";
    public static final int DEFAULT_HTTP_PORT = 5000;
    public static final int DEFAULT_HTTPS_PORT = 5001;

    public static boolean isNetworkAvailable() {
        return CommuWebsocket.getInstance().isConnected();
    }

    /**
     * True when the websocket is not connected, or when the current URL's connectivity code is 7.
     */
    public static boolean shouldStartEdge() {
        return !isNetworkAvailable() || isQuickConnFromTunnel();
    }

    public static boolean isConnectWithHttps() {
        return WebAPI.getInstance().getUrl().getProtocol().equalsIgnoreCase("https");
    }

    /**
     * Verification needs the preference turned on, which defaults to off, and a host that
     * RelayUtil does not treat as a QuickConnect id. Without a URL it returns false.
     */
    public static boolean needVerifyCertificate(Context context) {
        boolean result = false;
        URL url = WebAPI.getInstance().getUrl();
        if (null == url) {
            return result;
        }
        String host = url.getHost();
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SZ_VERIFY_CERTIFICATE, false) &&
                    !RelayUtil.isQuickConnectId(host)) {
            result = true;
        }
        return result;
    }

    public static boolean isQuickConnFromTunnel() {
        boolean ret = false;
        URL url = WebAPI.getInstance().getUrl();
        if (null == url) {
            return ret;
        }
        // An empty relay record list short-circuits to false before any connectivity lookup.
        if (0 == RelayUtil.getAllRelayRecords().size()) {
            return ret;
        }
        if (SVSNetworkUtils.INSTANCE.getConnectivity(url) == 7) {
            ret = true;
        }
        return ret;
    }

    public static boolean isQuickConnByHolePunching() {
        boolean ret = false;
        URL url = WebAPI.getInstance().getUrl();
        if (null == url) {
            return ret;
        }
        if (0 == RelayUtil.getAllRelayRecords().size()) {
            return ret;
        }
        // Same checks as isQuickConnFromTunnel, except that it matches connectivity code 6.
        if (SVSNetworkUtils.INSTANCE.getConnectivity(url) == 6) {
            ret = true;
        }
        return ret;
    }

    /**
     * Unlike verify_certificate, this preference defaults to true.
     */
    public static boolean isVerifyCertFingerprint() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("verify_cert_fingerprint", true);
    }


    private static final String TAG_COOKIE = "Cookie";
    private static final String TAG_CONNECTION = "Connection";
    /**
     * An empty session id is only logged, and the header is still sent as "id=". Every request
     * built here also asks for Connection: close.
     */
    public static GlideUrl getGlideUrlWithCookieHeader(String url) {
        GlideUrl ret;
        String cookie = WebAPI.getInstance().getSessionId();
        LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
        if (cookie.isEmpty()) {
            Log.w(TAG, "Cookie for Glide is empty!");
        }
        headersBuilder.addHeader(TAG_COOKIE, "id=" + cookie);
        headersBuilder.addHeader(TAG_CONNECTION, "close");
        ret = new GlideUrl(url, headersBuilder.build());
        return ret;
    }
}
