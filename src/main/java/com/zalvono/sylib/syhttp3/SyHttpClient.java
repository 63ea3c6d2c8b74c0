package com.zalvono.sylib.syhttp3;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp3.util.CertificateUtil;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * An OkHttpClient whose settings can be changed after creation. OkHttpClient itself is immutable,
 * so the settings are kept here and calls run on a client built from them (built again after a
 * change).
 * <p>
 * HTTPS: with verify-certificate off every certificate is accepted. With it on, a certificate that
 * the system's CAs do not trust for the host stops the call before the request is sent; with
 * fingerprint verification on as well, it passes if its fingerprint is the one accepted for the
 * host (CertificateUtil), and otherwise a CertificateFingerprintException carries the received
 * fingerprint, so that the user can accept it.
 */
public class SyHttpClient extends OkHttpClient {
    private static Context sContext;

    private long mConnectTimeoutMs = 10_000;
    private long mReadTimeoutMs = 10_000;
    private CookieHandler mCookieHandler;
    private boolean mVerifyCertificate;
    private boolean mVerifyFingerprint;
    private final List<Interceptor> mNetworkInterceptors = new ArrayList<>();
    private HostnameVerifier mHostnameVerifier;
    private SSLSocketFactory mSslSocketFactory;
    private OkHttpClient mClient;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * The context given to setContext; its preferences keep the accepted fingerprints.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Hole punching (reaching a relay id's server directly through NAT) is not offered: ignored.
     */
    public static void setUseHolePunch(Context context, boolean use) {
    }

    public synchronized void setConnectTimeout(long timeout, TimeUnit unit) {
        mConnectTimeoutMs = unit.toMillis(timeout);
        mClient = null;
    }

    public synchronized void setReadTimeout(long timeout, TimeUnit unit) {
        mReadTimeoutMs = unit.toMillis(timeout);
        mClient = null;
    }

    /**
     * Cookies of every request and response go through this handler (e.g. a CookieManager).
     */
    public synchronized void setCookieHandler(CookieHandler handler) {
        mCookieHandler = handler;
        mClient = null;
    }

    public synchronized void setVerifyCertificate(boolean verify) {
        mVerifyCertificate = verify;
        mClient = null;
    }

    public synchronized void setVerifyCertificateFingerprint(boolean verify) {
        mVerifyFingerprint = verify;
        mClient = null;
    }

    public synchronized void addNetworkInterceptor(Interceptor interceptor) {
        mNetworkInterceptors.add(interceptor);
        mClient = null;
    }

    /**
     * Checks the host name at the TLS handshake, on top of the verify-certificate checks.
     */
    public synchronized void setHostnameVerifier(HostnameVerifier verifier) {
        mHostnameVerifier = verifier;
        mClient = null;
    }

    /**
     * Replaces the socket factory, and with it the certificate check at the TLS handshake.
     */
    public synchronized void setSslSocketFactory(SSLSocketFactory factory) {
        mSslSocketFactory = factory;
        mClient = null;
    }

    @Override
    public Call newCall(Request request) {
        return client().newCall(request);
    }

    private synchronized OkHttpClient client() {
        if (mClient != null) {
            return mClient;
        }
        SSLSocketFactory factory = mSslSocketFactory;
        if (factory == null) {
            // certificates pass the handshake; verify-certificate checks them before each request
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{TrustAllCertsManager.getInstance()}, null);
                factory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        // newBuilder shares this client's connection pool and dispatcher
        OkHttpClient.Builder builder = newBuilder()
                .connectTimeout(mConnectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(mReadTimeoutMs, TimeUnit.MILLISECONDS)
                // the trust manager only serves certificate pinning, which is not used
                .sslSocketFactory(factory, TrustAllCertsManager.getInstance())
                .hostnameVerifier(mHostnameVerifier != null ? mHostnameVerifier : (host, session) -> true);
        if (mVerifyCertificate) {
            boolean verifyFingerprint = mVerifyFingerprint;
            builder.addNetworkInterceptor(chain -> checkCertificate(chain, verifyFingerprint));
        }
        if (mCookieHandler != null) {
            CookieHandler handler = mCookieHandler;
            builder.addNetworkInterceptor(chain -> handleCookies(chain, handler));
        }
        builder.networkInterceptors().addAll(mNetworkInterceptors);
        mClient = builder.build();
        return mClient;
    }

    private static Response checkCertificate(Interceptor.Chain chain, boolean verifyFingerprint) throws IOException {
        Connection connection = chain.connection();
        // the session's certificates as received: the connection's handshake has them cleaned
        // against the trust-all manager, which knows no root, and so holds none
        Handshake handshake = connection != null && connection.socket() instanceof SSLSocket
                ? Handshake.get(((SSLSocket) connection.socket()).getSession()) : null;
        if (handshake != null && !handshake.peerCertificates().isEmpty()) {
            String host = chain.request().url().host();
            X509Certificate[] certificates = handshake.peerCertificates().toArray(new X509Certificate[0]);
            if (!isTrusted(host, certificates)) {
                if (!verifyFingerprint) {
                    throw new SSLPeerUnverifiedException("Certificate of " + host + " is not trusted");
                }
                String fingerprint;
                try {
                    fingerprint = CertificateUtil.toFingerprint(certificates[0]);
                } catch (CertificateException e) {
                    throw new SSLPeerUnverifiedException(e.toString());
                }
                if (!fingerprint.equals(CertificateUtil.getFingerprint(host))) {
                    throw new CertificateFingerprintException(fingerprint, host);
                }
            }
        }
        return chain.proceed(chain.request());
    }

    /**
     * Trusted by the system's CAs and issued for the host.
     */
    private static boolean isTrusted(String host, X509Certificate[] certificates) {
        try {
            // "UNKNOWN": the key exchange is not known here (as with TLS 1.3)
            VerifyCertsManager.getInstance(false).checkServerTrusted(certificates, "UNKNOWN");
            return OkHostnameVerifier.INSTANCE.verify(host, certificates[0]);
        } catch (CertificateException e) {
            return false;
        }
    }

    private static Response handleCookies(Interceptor.Chain chain, CookieHandler handler) throws IOException {
        Request request = chain.request();
        URI uri = request.url().uri();
        List<String> cookies = handler.get(uri, request.headers().toMultimap()).get("Cookie");
        if (cookies != null && !cookies.isEmpty()) {
            request = request.newBuilder().header("Cookie", TextUtils.join("; ", cookies)).build();
        }
        Response response = chain.proceed(request);
        handler.put(uri, response.headers().toMultimap());
        return response;
    }
}
